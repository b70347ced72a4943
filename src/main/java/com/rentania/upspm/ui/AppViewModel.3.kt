package com.rentania.upspm.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.visit.Suggestion
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.data.AiJob
import com.rentania.upspm.data.AiQueue
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.ServerClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var aiJob: Job? = null
    private val settings = AppSettings(application)
    private val aiQueue: AiQueue

    private val _current = MutableStateFlow<Visit?>(null)
    private val _previous = MutableStateFlow<Visit?>(null)
    private val _aiJobs = MutableStateFlow<List<AiJob>>(emptyList())
    private val _message: MutableStateFlow<String>

    private val _ai = MutableStateFlow(AiStatus())

    val syncStatus: StateFlow<String>

    private suspend fun fetchAiKeyFromServer(): Boolean {
        // A key already stored counts as success without any network call.
        if (settings.openRouterKey.isNotBlank()) return true
        val cfg = server() ?: return false
        if (!isOnline()) return false
        val key = try { withContext(Dispatchers.IO) { cfg.fetchOpenRouterKey() } }
        catch(e:Throwable) { "" }
        if (key.isBlank()) return false
        settings.openRouterKey = key
        refreshAiStatus()
        return true
    }

    /** Drains the AI queue and merges the results into the current visit. */
    fun processAiQueue() {
        // Only one drain runs at a time, so a call while a run is still active does nothing.
        if (aiJob?.isActive == true) return
        if (!isOnline() || aiQueue.list().isEmpty()) { refreshAiStatus(); return }
        // Without a stored key, a run needs AI enabled and a configured server to fetch one;
        // otherwise the status is refreshed and nothing starts.
        if (!settings.aiReady && (!settings.aiEnabled || server() == null)) { refreshAiStatus(); return }
        aiJob = viewModelScope.launch {
            if (!settings.aiReady) {
                if (!fetchAiKeyFromServer()) { refreshAiStatus(); return@launch }
            }
            _ai.value = _ai.value.copy(running = true)
            val (done, failed) = withContext(Dispatchers.IO) { runAiJobs() }
            // The queue is re-read after the run. Jobs still listed are the ones left over, and
            // the first with an error supplies the failure text.
            val remaining = aiQueue.list()
            _aiJobs.value = remaining
            val failedMsg = remaining.firstOrNull { it.lastError.isNotBlank() }?.lastError.orEmpty()
            // The status is rebuilt with running false, clearing the flag set before the run.
            _ai.value = AiStatus(
                remaining.size, isOnline(), settings.aiReady,
                failedMsg, false,
            )

            // With nothing done, the open visit is not touched. A message appears only if
            // something failed.
            if (done <= 0) {
                if (failed > 0) _message.value = "AI request failed: $failedMsg"
                return@launch
            }
            _current.value?.let { cur ->
                _current.value = withContext(Dispatchers.IO) { applyAiResults(cur) }
            }
            _message.value = "AI finished $done item(s)${if (failed > 0) ", $failed failed" else ""}"
        }
    }

    /** Fills the runtime from a display reading or an estimate (see RuntimeEstimator). */
    fun fillRuntime(): String {
        val cur = _current.value ?: return ""
        val est = RuntimeEstimator.fromVisit(cur)
            ?: return "No runtime available: no display runtime reading, and the estimate needs the jar amp-hour rating (Visit tab) plus today's load kW."
        update { it.copy(runtime = est.text) }
        val source = if (est.source == "display") "Runtime taken from the UPS display: "
                     else "Runtime estimated from load and battery bank: "
        return source + est.text
    }

    private fun applyBatteryLog(v: Visit, s: Suggestion): Visit {
        var out = v
        // A battery test already present is kept.
        s.batteryTest?.let { log -> if (!out.batteryTest.isPresent()) out = out.copy(batteryTest = log) }
        if (s.strings.isNotEmpty()) {
            val prev = _previous.value
            // String tests are replaced only when the visit has none or
            // VisitFactory.stillCarriedOver reports its strings true.
            val carrying = out.stringTests.isEmpty() ||
                VisitFactory.stillCarriedOver(out, prev).strings
            if (carrying) {
                out = out.copy(
                    stringTests = s.strings.mapIndexed { i, t ->
                        t.copy(reference = VisitFactory.referenceFor(out.unit, prev, t.label, i))
                    },
                )
            }
        }
        return out
    }

    fun acceptSuggestion(id: String) = update { v ->
        val s = v.suggestions.firstOrNull { it.id == id } ?: return@update v
        // For notes, a missing key keeps the old value. Blank recommendations or action text
        // become the default wording, and a blank outlook keeps the old one.
        val merged = when (s.kind) {
            "readings" -> {
                val withReadings = applyBatteryLog(
                    v.copy(
                        parameters = v.parameters + s.values,
                        parameterLabels = v.parameterLabels + s.labels,
                    ),
                    s,
                )
                // Only a runtime read from the display is copied into the visit.
                val est = RuntimeEstimator.fromVisit(withReadings)
                // A load-based estimate is not copied here, only a display reading.
                if (est?.source == "display") withReadings.copy(runtime = est.text) else withReadings
            }
            "notes" -> v.copy(
                serviceNotes = v.serviceNotes.copy(
                    inspection = s.values["inspection"] ?: v.serviceNotes.inspection,
                    measurements = s.values["measurements"] ?: v.serviceNotes.measurements,
                    batteries = s.values["batteries"] ?: v.serviceNotes.batteries,
                    checklist = s.values["checklist"] ?: v.serviceNotes.checklist,
                    outlook = (s.values["outlook"] ?: "").ifBlank { v.serviceNotes.outlook },
                ),
                customerRecommendations = (s.values["recommendations"])?.ifBlank { "No Recommendations" }
                    ?: v.customerRecommendations,
                actionRequired = (s.values["actionRequired"])?.ifBlank { "No Action Required" }
                    ?: v.actionRequired,
            )
            else -> v
        }
        // The suggestion is removed even when its kind is unknown and nothing merged.
        merged.copy(suggestions = v.suggestions.filter { it.id != id })
    }

    fun dismissSuggestion(id: String) = update { v ->
        v.copy(suggestions = v.suggestions.filter { it.id != id })
    }

    /**
     * A new client is built on each call. It is null while the server settings are not ready.
     */
    private fun server(): ServerClient? =
        if (settings.serverReady) ServerClient(settings.serverUrl, settings.serverToken) else null
}
