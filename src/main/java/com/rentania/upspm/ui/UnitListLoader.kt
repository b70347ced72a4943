package com.rentania.upspm.ui

import com.rentania.upspm.data.UnitRecord

/** Loads all unit records. */
internal suspend fun AppViewModel.loadUnitRecords(): List<UnitRecord> =
    repo.listUnits()
