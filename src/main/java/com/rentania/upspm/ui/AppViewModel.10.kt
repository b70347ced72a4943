package com.rentania.upspm.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.data.AiQueue
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.VisitRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = VisitRepository(app)
    private val settings = AppSettings(app)
    private val aiQueue = AiQueue(app)
    private val _current = MutableStateFlow<Visit?>(null)
    private val _previous = MutableStateFlow<Visit?>(null)
    val apkUrl = "https://updates.example/app/update.json"
    private val _update = MutableStateFlow("")
    val updateStatus: StateFlow<String> = _update.asStateFlow()
    /**
     * Derived from the status text, so it depends on the exact "Update available" prefix set in
     * checkForUpdate. Eagerly keeps it current without a collector.
     */
    val updateAvailable: StateFlow<Boolean> = _update
        .map { it.startsWith("Update available") }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** True if [cur] was left blank, or carried over from the previous visit. */
    private fun isBlankOrCarried(cur: String, before: String?): Boolean =
        cur.isBlank() || (before != null && cur == before)

    /**
     * Fill [v]'s blank or carried-over readings from its readings suggestions,
     * counting what was read, kept and filled, and noting battery data taken from photos.
     */
    private fun fillFromPrevious(
        photosRead: Ref.IntRef, kept: Ref.IntRef, filled: Ref.IntRef, thisRun: AppViewModel, next: ArrayList<String>,
        prev: Visit?,
        v: Visit,
    ): Visit {
        var thisRun1 = thisRun
        var v1 = v
        // The blank test reads the original v, not v1, so a key filled by an earlier suggestion in
        // this loop still counts as blank for a later one and can be overwritten.
        for (sug in v1.suggestions.filter { it.kind == "readings" }) {
            photosRead.element++
            val blanks = sug.values.filterKeys { id ->
                isBlankOrCarried(v.parameters[id].orEmpty(), prev?.parameters?.get(id))
            }
            // Example: a suggestion with 5 values, 2 of them blank or carried, adds 3 to kept and
            // 2 to filled.
            kept.element += sug.values.size - blanks.size
            filled.element += blanks.size
            v1 = v1.copy(
                parameters = v1.parameters + blanks,
                parameterLabels = v1.parameterLabels +
                    sug.labels.filterKeys { it in blanks },
            )
            // Snapshot before applying the battery log, so the checks below add a note only when
            // that step changed battery data.
            val before = v1
            v1 = thisRun1.applyBatteryLog(v1, sug)
            if (v1.batteryTest != before.batteryTest) {
                next += "Battery test taken from a battery-log photo (${v1.batteryTest.method})."
            }
            if (v1.stringTests != before.stringTests) {
                next += "${v1.stringTests.sumOf { it.jars.size }} battery " +
                    "readings taken from a battery-monitor photo."
            }
            // Values not applied stay behind as a smaller suggestion, with confidence trimmed to
            // the same keys. With values {a, b, c} and only a blank, {b, c} remain.
            val remaining = sug.values - blanks.keys
            v1 = v1.copy(
                suggestions = v1.suggestions.filterNot { it.id == sug.id } +
                    listOfNotNull(
                        if (remaining.isEmpty()) {
                            // A fully applied suggestion is dropped rather than kept empty.
                            null
                        } else {
                            sug.copy(values = remaining, confidence =
                                sug.confidence.filterKeys { it in remaining })
                        },
                    ),
            )
        }
        return v1
    }

    /**
     * Why [v] must not be delivered yet.
     */
    fun reportBlockers(v: Visit): List<String> {
        val out = mutableListOf<String>()
        // A display photo with no read is a reading missing from the report.
        val unread = v.photos.count { it.kind == PhotoKind.DISPLAY && it.aiReadAt.isBlank() }
        val queue = aiQueue.list().filter { it.visitId == v.id }
        // Unread display photos block only when AI reading is ready and online; otherwise they add
        // no blocker here.
        if (unread > 0 && settings.aiReady && isOnline()) {
            val failed = queue.filter { it.kind == "readings" && it.lastError.isNotBlank() }
            if (failed.isNotEmpty()) {
                // Only the first failed job's error is shown, whatever the number of failures.
                out += "$unread display photo(s) could not be read: ${failed.first().lastError}"
            }
        }
        // Every failed AI notes job for this visit is a blocker.
        queue.filter { it.kind == "notes" && it.lastError.isNotBlank() }.forEach {
            out += "AI notes failed: ${it.lastError}"
        }
        val prev = _previous.value
        // No string tests and no separate battery test: nothing was tested on this visit.
        if (v.stringTests.isEmpty() && !v.batteryTest.isPresent()) {
            out += "No battery test: read the tester, or enter the load / runtime test " +
                "on the Batteries tab"
        } else if (v.stringTests.isNotEmpty() && VisitFactory.stillCarriedOver(v, prev).strings &&
            !v.batteryTest.isPresent()
        ) {
            out += "Battery strings are still the previous visit's test"
        }
        // Suspect jars point to open-probe readings.
        v.stringTests.forEach { t ->
            val suspect = suspectJars(
                t.jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) },
                t.referenceImpedanceMilliOhm,
            )
            if (suspect.isNotEmpty()) {
                out += "String ${t.label}: open-probe readings on jars ${suspect.joinToString()}"
            }
        }
        return out
    }

    /**
     * Saved at once, so the completed flag does not wait for a later save.
     */
    fun setCompleted(done: Boolean) = update { it.copy(completed = done) }.also { saveNow() }

    /** Check for a newer app. [quiet] suppresses the status messages. */
    fun checkForUpdate(quiet: Boolean = false) {
        if (!isOnline()) {
            // A quiet check while offline leaves the current status untouched.
            if (!quiet) _update.value = "No signal."
            return
        }
        viewModelScope.launch {
            // A thrown error is caught and ignored, so the status keeps its previous value.
            runCatching { withContext(Dispatchers.IO) { Updater.check(apkUrl) } }
                .onSuccess { r ->
                    when (r) {
                        is Updater.Result.Available ->
                            _update.value = "Update available: ${r.info}"
                        is Updater.Result.UpToDate ->
                            _update.value = if (quiet) "" else "You have the latest version."
                        is Updater.Result.No ->
                            if (!quiet) _update.value = "No update: ${r.reason}"
                    }
                }
        }
    }

    /** Battery forecast for the current visit's unit. Null with no visit. */
    fun batteryOutlook(): BatteryForecast.Forecast? {
        val visit = _current.value ?: return null
        val history = repo.listVisits().filter { it.unitId == visit.unitId }
        return BatteryForecast.forVisit(visit, history)
    }

    /**
     * Same as generateReport(force = false).
     */
    fun generateReport() = generateReport(force = false)

}
