package com.rentania.upspm.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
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
    private val repo = VisitRepository(app)
    private val settings = AppSettings(app)
    private val aiQueue = AiQueue(app)

    /** The visit being edited. */
    val _current = MutableStateFlow<Visit?>(null)

    /** The most recent maintenance before the current one (for comparison), if any. */
    private val _previous = MutableStateFlow<Visit?>(null)

    /** Write (or rewrite) the service notes for the current visit, populating the AI fields
     *  when it can. AI runs as a queued job and is OPTIONAL: with AI switched off, no API key,
     *  or no signal, only the deterministic notes are saved; otherwise the queued AI job is
     *  processed and its notes suggestion is applied to the visit. */
    private suspend fun writeNotes(visitId: String, step: (String) -> Unit): List<String> {
        val msgs = mutableListOf<String>()
        val cur = _current.value ?: return msgs
        // deterministic first: write the structured narrative + battery outlook into the notes.
        val d = com.rentania.upspm.core.visit.Narrative.draft(cur, _previous.value)
        val outlook = batteryOutlook()
        update {
            it.copy(serviceNotes = it.serviceNotes.copy(
                inspection = d.inspection, measurements = d.measurements,
                batteries = d.batteries, checklist = d.checklist,
                outlook = outlook?.text ?: it.serviceNotes.outlook),
                customerRecommendations = d.recommendations.ifBlank { "No Recommendations" },
                actionRequired = d.actionRequired.ifBlank { "No Action Required" },
                dirty = true)
        }
        if (d.actionRequired.isNotBlank()) msgs += "Action required set from the visit's findings."
        if (outlook != null) msgs += "Battery outlook computed from ${outlook.trends.size} string trend(s)" +
            outlook.planBy?.let { ": plan by ${it.year}" }.orEmpty() + "."
        // queue the AI refinement job (kept even if skipped here).
        aiQueue.enqueue("notes", visitId)
        // Saving here keeps the deterministic notes even when one of the checks below returns
        // early.
        saveAndWait()
        // no key on the phone yet but online: fetch it from the server.
        if (!settings.aiReady && isOnline()) fetchAiKeyFromServer()
        when {
            !settings.aiEnabled -> {
                msgs += "Service notes drafted from the visit data. AI is switched off in Settings."
                refreshAiStatus(); return msgs
            }
            !settings.aiReady -> {
                msgs += "Service notes drafted from the visit data. AI skipped: no OpenRouter key on this phone yet (Sync with signal fetches it, or enter it in Settings)."
                refreshAiStatus(); return msgs
            }
            !isOnline() -> {
                msgs += "Service notes drafted from the visit data. No signal: the AI version will be written when the phone is back online; Regenerate then."
                refreshAiStatus(); return msgs
            }
        }
        // online + ready: wait for any running AI job, then process the queued notes jobs.
        aiJob?.join()
        step("Writing the service notes with AI...")
        // processAll returns a pair; only the count of failed jobs is used here, so a non-zero
        // value means at least one queued notes job did not finish.
        val (_, failed) = withContext(Dispatchers.IO) { aiQueue.processAll("notes") }
        if (failed > 0) {
            val err = aiQueue.list().firstOrNull { it.lastError.isNotBlank() }?.lastError ?: "unknown error"
            msgs += "AI notes failed: $err"
        }
        // the job wrote the AI rewrite as a notes suggestion; load it and apply it.
        val fresh = withContext(Dispatchers.IO) { repo.loadVisit(visitId) }
        var applied = false
        update { start ->
            var out = start.copy(suggestions = fresh.suggestions)
            // Every notes suggestion is applied in turn, so a later one overrides an earlier one.
            // A missing key keeps the current text, and a blank outlook is ignored. Each applied
            // suggestion is removed from the list.
            fresh.suggestions.filter { it.kind == "notes" }.forEach { s ->
                val c = out
                out = c.copy(
                    serviceNotes = c.serviceNotes.copy(
                        inspection = s.values["inspection"] ?: c.serviceNotes.inspection,
                        measurements = s.values["measurements"] ?: c.serviceNotes.measurements,
                        batteries = s.values["batteries"] ?: c.serviceNotes.batteries,
                        checklist = s.values["checklist"] ?: c.serviceNotes.checklist,
                        outlook = s.values["outlook"]?.takeIf { v -> v.isNotBlank() } ?: c.serviceNotes.outlook),
                    customerRecommendations = s.values["recommendations"]?.ifBlank { "No Recommendations" } ?: c.customerRecommendations,
                    actionRequired = s.values["actionRequired"]?.ifBlank { "No Action Required" } ?: c.actionRequired,
                    dirty = true,
                    suggestions = c.suggestions.filterNot { x -> x.id == s.id })
                applied = true
                msgs += if (s.source == "ai") "Service notes written by AI from this visit's data."
                        else "Service notes drafted from the visit data" +
                            (if (s.note.isBlank()) "" else " (AI version rejected: ${s.note})") + "."
            }
            out
        }
        // When jobs failed, the failure message is already reported, so this message is added only
        // when none failed.
        if (!applied && failed == 0)
            msgs += "Service notes drafted from the visit data (AI returned nothing to apply)."
        saveAndWait(); refreshAiStatus(); return msgs
    }

}
