/*
 * Saves the unit with its site, then creates, saves and returns a new visit for it.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.UnitRecord

suspend fun AppViewModel.saveUnitAndCreateVisit(unit: UpsUnit, site: Site): Visit {
    // The unit is written first, so if this throws no visit is created.
    repo.saveUnit(UnitRecord(unit, site))
    val v = newVisit(unit, site)
    repo.saveVisit(v)
    return v
}
