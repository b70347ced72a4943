package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.UnitRecord

/**
 * Save the imported visit when there is no local one and it carries
 * measurements; otherwise save only its unit. Then start, save and
 * return a fresh visit for the unit.
 */
internal suspend fun AppViewModel.saveImportedVisit(
    existing: Visit?,
    hasMeasurements: Boolean,
    imported: Visit,
): Visit {
    // The imported visit is saved only when both hold; otherwise the unit is still stored.
    if (existing == null && hasMeasurements) {
        repo.saveVisit(imported)
    } else {
        repo.saveUnit(UnitRecord(imported.unit, imported.site))
    }
    // A fresh visit is created and saved whichever branch ran.
    val run = newVisit(imported.unit, imported.site)
    repo.saveVisit(run)
    return run
}
