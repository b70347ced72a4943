package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/** The most recent saved visit of the imported visit's unit. */
internal suspend fun AppViewModel.findPreviousVisit(imported: Visit): Visit? {
    // Only the unit id selects the visit; nothing else from the import is used.
    val unitId = imported.unit.id
    val exclude = ""
    return repo.previousVisit(unitId, exclude)
}
