package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** Reloads a visit by id from the repository. */
internal suspend fun AppViewModel.reloadVisit(cur: Visit): Visit =
    repo.loadVisit(cur.id)
