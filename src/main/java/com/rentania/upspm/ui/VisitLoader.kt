package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** Loads a visit by id. */
internal suspend fun AppViewModel.loadVisitById(id: String): Visit =
    repo.loadVisit(id)
