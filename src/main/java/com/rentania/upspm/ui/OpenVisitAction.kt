/*
 * Opens a visit in the editor, doing the repository reads on the IO dispatcher. An "imp-" id
 * instead redirects to the latest open visit for its unit or starts a new visit from the matching
 * unit record, and the imported visit itself opens only when neither is found.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.report.ReportTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.openVisitAction(id: String) {
    val v = withContext(Dispatchers.IO) { loadVisitById(id) }
    // An "imp-" visit redirects to an open visit of the same unit, or starts one.
    if (id.startsWith("imp-")) {
        val today = withContext(Dispatchers.IO) { findLatestOpenVisit(v) }
        if (today != null) {
            _message.value = "Opening today's visit for this unit (started " +
                    ReportTokens.formatDate(today.startedAt) + ")"
            openVisit(today.id)
            return
        }
        val units = withContext(Dispatchers.IO) { loadUnitRecords() }
        units.firstOrNull { it.unit.id == v.unitId }?.let { rec ->
            _message.value = "Started today's visit from the document"
            startVisitFor(rec)
            return
        }
    }
    // Both current and previous visits are set before recompare is called.
    _current.value = v
    _previous.value = withContext(Dispatchers.IO) { loadPreviousVisit(v) }
    recompare()
    _report.value = ReportState.Idle
    _screen.value = Screen.VisitEditor(id)
}
