package com.rentania.upspm.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.AiQueue
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.VisitRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private var aiJob: Job? = null
    private val repo: VisitRepository
    private val settings: AppSettings
    private val aiQueue: AiQueue
    private val _current: MutableStateFlow<Visit?>
    private val _previous: MutableStateFlow<Visit?>

    // Fills in what can be done automatically before the report is made (AI display readings,
    // service notes, battery outlook, runtime) and returns notes describing what was done.
    private suspend fun autoFillBeforeReport(visitId: String, step: (String) -> Unit): List<String> {
        // True when the runtime is blank or was only carried over from the previous visit.
        fun carried(cur: String, before: String?): Boolean {
            if (cur.isNotBlank()) {
                if (cur != before) {
                    return false
                }
            }
            return true
        }

        val notes = ArrayList<String>()
        val prev = _previous.value
        val start = _current.value ?: return notes
        if (start.parameterTablesXml.isEmpty() && prev != null && prev.parameterTablesXml.isNotEmpty() && prev.unit.parameterLayout == start.unit.parameterLayout) {
            update { it.copy(parameterTablesXml = prev.parameterTablesXml) }
        }
        for (photo in start.photos) {
            // A photo is queued only when it has not been read yet and no "readings" suggestion
            // already comes from it, so report runs do not queue it twice.
            if (photo.kind == PhotoKind.DISPLAY && photo.aiReadAt.isBlank() && !start.suggestions.any { it.kind == "readings" && it.source == photo.id }) {
                aiQueue.enqueue("readings", visitId, photo.id)
            }
        }
        // The visit is saved first, so the queue run and the reload below work on the current
        // state.
        saveAndWait()
        var readingsPending: String? = null
        val readingJobs = aiQueue.list().filter { it.visitId == visitId && it.kind == "readings" }
        if (readingJobs.isNotEmpty()) {
            if (!settings.aiReady && isOnline()) {
                fetchAiKeyFromServer()
            }
            if (!settings.aiReady) {
                readingsPending = "AI skipped: no OpenRouter key yet. Tap Sync on the home screen once with signal (it fetches the key), or enter it in Settings."
            } else if (!isOnline()) {
                readingsPending = "No signal: " + readingJobs.size + " display photo(s) will be read when the phone is back online."
            } else {
                // Any running AI job must finish before the same queue is processed.
                aiJob?.join()
                step("Reading " + readingJobs.size + " display photo(s) with AI...")
                val res = withContext(Dispatchers.IO) { aiQueue.processAll("readings") }
                // The count of failed jobs is res.second. The note shows the first stored error.
                if (res.second > 0) {
                    val last = aiQueue.list().firstOrNull { it.lastError.isNotBlank() }?.lastError ?: "unknown error"
                    notes.add("AI photo read failed: $last")
                }
            }
            if (readingsPending != null) {
                notes.add(readingsPending)
            }
            refreshAiStatus()
        }
        var photosRead = 0
        var filled = 0
        var kept = 0
        val fresh = withContext(Dispatchers.IO) { repo.loadVisit(visitId) }
        // Only each photo's aiReadAt and the suggestions are taken from disk. Other edits held in
        // memory stay as they are.
        update { it.copy(photos = it.photos.map { f -> fresh.photos.find { m -> m.id == f.id }?.let { f.copy(aiReadAt = it.aiReadAt) } ?: f }, suggestions = fresh.suggestions) }
        update { given ->
            var v = given
            var photos = v.photos
            for (photo in photos) {
                if (photo.kind != PhotoKind.DISPLAY || photo.aiReadAt.isBlank()) {
                    continue
                }
                photosRead++
                val toFill = v.readings.filter { it.value == null }
                val fill = DisplayReadingFill.apply(prev, toFill)
                if (fill.filled.isNotEmpty()) {
                    val byModuleId = fill.filled.associateBy { it.moduleId }
                    val fillVolts = fill.filled
                    filled += fillVolts.size
                    photos = photos.map { p -> if (p.id == photo.id) p.copy(appliedAt = "1") else p }
                    kept += fill.keptUserReading
                    v = v.copy(readings = v.readings.map { byModuleId[it.moduleId]?.reading ?: it })
                }
            }
            v.copy(photos = photos)
        }
        if (photosRead > 0) {
            val keptNote = if (kept > 0) ", " + kept + " kept as you entered them" else ""
            notes.add("AI read " + photosRead + " display photo(s): " + filled + " reading(s) filled in" + keptNote + ".")
        }
        val now = _current.value ?: start
        // Service notes of other "imp-" visits for the same unit. If the current notes equal one
        // of these, they were carried over rather than written for this visit.
        val onFile = withContext(Dispatchers.IO) { repo.listVisits() }.filter { it.unitId == now.unitId && it.id != now.id && it.id.startsWith("imp-") }.map { it.serviceNotes }
        val keepNotes = !now.notesAuto && now.serviceNotes.inspection.isNotBlank() && (prev == null || now.serviceNotes != prev.serviceNotes) && onFile.none { it == now.serviceNotes }
        if (keepNotes) {
            notes.add("Service notes left as you wrote them (tap \"Rewrite with AI\" on the Notes tab to replace them).")
        } else {
            notes.addAll(writeNotes(visitId, step))
        }
        // The outlook is filled in here only when the user's notes are kept and have no outlook.
        if (keepNotes && now.serviceNotes.outlook.isBlank()) {
            val f = batteryOutlook()
            if (f != null) {
                update { it.copy(serviceNotes = it.serviceNotes.copy(outlook = f.text)) }
                val planBy = f.planBy
                val s = "Battery outlook computed from " + f.trends.size + " string trend(s)"
                notes.add(if (planBy == null) s + "." else s + ": plan by " + planBy.year + ".")
            }
        }
        // If the visit was cleared meanwhile, the notes so far are returned without the final
        // save.
        val v3 = _current.value ?: return notes
        // Example: "" gives true; "2 h" when the previous visit was "2 h" gives true; "3 h"
        // against "2 h" gives false and keeps the entry.
        if (carried(v3.estimatedRuntime, prev?.estimatedRuntime)) {
            val rt = RuntimeEstimator.fromVisit(v3)
            if (rt != null) {
                update { it.copy(estimatedRuntime = rt.text) }
                if (rt.source == "display") {
                    notes.add("Runtime taken from the display: " + rt.text + ".")
                } else {
                    notes.add("Runtime estimated from load and battery bank: " + rt.text + ".")
                }
            }
        }
        saveAndWait()
        return notes
    }
}
