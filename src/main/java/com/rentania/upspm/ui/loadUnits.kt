package com.rentania.upspm.ui

import com.rentania.upspm.data.UnitRecord

/** All units stored on the phone. */
suspend fun loadUnits(model: AppViewModel): List<UnitRecord> = model.repo.listUnits()
