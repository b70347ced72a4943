/*
 * Suspending view-model shortcut that returns the repository's unit list unchanged.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.data.UnitRecord

suspend fun AppViewModel.listUnits(): List<UnitRecord> = repo.listUnits()
