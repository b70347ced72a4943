package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** Finds the most recently started, not completed, non-"imp-" visit for the same unit. */
internal suspend fun AppViewModel.findLatestOpenVisit(visit: Visit): Visit? =
    repo.listVisits()
        .filter { it.unitId == visit.unitId && !it.id.startsWith("imp-") && !it.completed }
        .maxByOrNull { it.startedAt }
