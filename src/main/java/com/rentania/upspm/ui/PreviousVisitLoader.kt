package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** Loads the visit a comparison should run against. */
internal suspend fun AppViewModel.loadPreviousVisit(visit: Visit): Visit? =
    repo.previousVisit(visit.unitId, visit.id)
