package com.rentania.upspm.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.legacy.ReportImporter
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.UnitRecord
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = UpsRepository.get(application)

    private val _visits = MutableStateFlow<List<Visit>>(emptyList())
    /** Tested units. */
    private val _units = MutableStateFlow<List<UnitRecord>>(emptyList())

    private val _current = MutableStateFlow<Visit?>(null)

    private val _message = MutableStateFlow<String?>(null)

    fun saveUnitAndStartVisit(unit: UpsUnit, site: Site) {
        viewModelScope.launch {
            val v = withContext(Dispatchers.IO) {
                val previous = repo.latestVisitByUnit(unit.upsId)
                val visit = Visit(
                    id = UUID.randomUUID().toString(),
                    startedAt = Instant.now().toString(),
                    unit = unit,
                    site = site.copy(customerId = unit.customerId),
                    previousReference = previous?.let {
                        ReportTokens.referenceNumber(it.unit, it.site, it.startedAt)
                    },
                )
                repo.saveVisit(visit)
                visit
            }
            // Opened only after the save finishes, so the visit is already stored.
            openVisit(v.id)
        }
    }

    fun startVisitFor(record: UnitRecord) = saveUnitAndStartVisit(record.unit, record.site)

    /**
     * Imports a report and opens a visit created from it.
     * If the unit was already tested, only the header details are taken;
     * otherwise the report's measurements, if any, serve as the previous visit.
     */
    fun importReportAndStart(uri: Uri) {
        viewModelScope.launch {
            try {
                val (name, bytes) = withContext(Dispatchers.IO) { readReport(uri) }
                val parsed = withContext(Dispatchers.Default) {
                    bytes.inputStream().use { stream ->
                        ReportImporter().import(stream, name)
                    }
                }
                val imported = parsed.visit
                // Measurements count only when the report has a start date and at least one string
                // test or parameter; a blank date means no previous visit can be taken from it.
                val hasMeasurements = imported.startedAt.isNotBlank() &&
                        (imported.stringTests.isNotEmpty() || imported.parameters.isNotEmpty())
                val existing = withContext(Dispatchers.IO) { findExisting(imported) }
                val visit = withContext(Dispatchers.IO) {
                    applyImport(existing, hasMeasurements, imported)
                }
                _message.value = if (existing != null) {
                    "Imported $name: header details. Readings and strings start from the " +
                        "${ReportTokens.formatDate(existing.startedAt)} visit."
                } else if (hasMeasurements) {
                    "Imported $name: unit details plus its measurements as the previous visit " +
                        "(${ReportTokens.formatDate(imported.startedAt)})"
                } else {
                    "Imported $name: unit and site details"
                }
                if (parsed.warnings.isNotEmpty()) {
                    // Parser warnings are appended to the summary, separated by "; ".
                    _message.value = _message.value + ". " + parsed.warnings.joinToString("; ")
                }
                openVisit(visit.id)
            } catch (e: Exception) {
                // Any failure in reading, parsing or saving ends here and no visit is opened.
                _message.value = "Could not import: ${e.message}"
            }
        }
    }

    private fun refreshLists() {
        viewModelScope.launch {
            _visits.value = withContext(Dispatchers.IO) { repo.allVisits() }
            _units.value = withContext(Dispatchers.IO) { repo.allUnits() }
        }
    }

    /** Replaces the open visit and persists it (debounced). */
    fun update(transform: (Visit) -> Visit) {
        // With no open visit, the transform is never applied.
        val v = _current.value ?: return
        val updated = transform(v)
        _current.value = updated
        scheduleSave(updated)
        recompare()
    }

    private var saveJob: Job? = null
    private fun scheduleSave(v: Visit) {
        // Cancelling the pending save restarts the 400 ms wait on every edit, so a burst of edits
        // writes only the last state, 400 ms after the final change.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(400)
            withContext(Dispatchers.IO) { repo.saveVisit(v) }
        }
    }

    fun saveNow() {
        val v = _current.value ?: return
        // Cancels any pending debounced save so an older snapshot cannot be written after this
        // immediate one.
        saveJob?.cancel()
        viewModelScope.launch { withContext(Dispatchers.IO) { repo.saveVisit(v) } }
    }

}
