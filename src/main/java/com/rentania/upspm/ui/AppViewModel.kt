package com.rentania.upspm.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.ibex.Bank
import com.rentania.upspm.core.ibex.IbexDump
import com.rentania.upspm.core.ibex.IbexExport
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.ibex.TesterChecks
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Suggestion
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.data.AiJob
import com.rentania.upspm.data.AiQueue
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.data.VisitRepository
import com.rentania.upspm.usb.IbexUsbReader
import com.rentania.upspm.util.PhoneCopies
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Everything the screens observe.
 */

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private var aiJob: Job? = null
    private var saveJob: Job? = null
    private var usbJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    internal val repo = VisitRepository(app)
    private val usbReader = IbexUsbReader(app)
    val settings = AppSettings(app)

    internal val aiQueue = AiQueue(app, repo, settings)

    private val _ai = MutableStateFlow(AiStatus(0, false, settings.aiReady))
    private val _aiJobs = MutableStateFlow(emptyList<AiJob>())
    val aiJobs: StateFlow<List<AiJob>> = _aiJobs
    val ai: StateFlow<AiStatus> = _ai

    internal val _screen = MutableStateFlow<Screen>(Screen.Home)
    val screen: StateFlow<Screen> = _screen

    private val _visits = MutableStateFlow<List<Visit>>(emptyList())
    val visits: StateFlow<List<Visit>> = _visits

    private val _units = MutableStateFlow<List<UnitRecord>>(emptyList())
    val units: StateFlow<List<UnitRecord>> = _units

    /** The visit currently open. */
    internal val _current = MutableStateFlow<Visit?>(null)
    val current: StateFlow<Visit?> = _current

    /** The visit before `current`. */
    internal val _previous = MutableStateFlow<Visit?>(null)
    val previous: StateFlow<Visit?> = _previous

    private val _changes = MutableStateFlow<List<Change>>(emptyList())
    val changes: StateFlow<List<Change>> = _changes

    private val _usb = MutableStateFlow<UsbState>(UsbState.NoTester)
    val usb: StateFlow<UsbState> = _usb

    /** The live IBEX panel reading. */
    private val _ibex = MutableStateFlow<IbexLoad?>(null)
    val ibex: StateFlow<IbexLoad?> = _ibex

    internal val _report = MutableStateFlow<ReportState>(ReportState.Idle)
    val report: StateFlow<ReportState> = _report

    /** The service-note narrative for the report. */
    private val _reportNotes = MutableStateFlow<List<String>>(emptyList())
    val reportNotes: StateFlow<List<String>> = _reportNotes

    /** Transient one-line feedback shown by screens. */
    internal val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    private val _generex = MutableStateFlow<GenerexState>(GenerexState.Idle)
    val generex: StateFlow<GenerexState> = _generex

    /** URL to open in an embedded browser; null when none. */
    private val _webPage = MutableStateFlow<String?>(null)
    val webPage: StateFlow<String?> = _webPage

    private val _sync = MutableStateFlow("")
    val syncStatus: StateFlow<String> = _sync

    private val _upload = MutableStateFlow("")
    val uploadStatus: StateFlow<String> = _upload

    /** The .apk sits in the update feed's folder, beside version.json. */
    val apkUrl get() = versionUrl.substringBeforeLast('/') + "/UPS-PM-App.apk"
    internal val versionUrl get() = settings.updateVersionUrl

    internal val _update = MutableStateFlow("")
    val updateStatus: StateFlow<String> = _update

    internal val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean> = _updateAvailable

    /**
     * Init runs in declaration order, so anything called from here sees only the properties
     * declared above this line.
     */
    init { refreshLists(); watchNetwork(); refreshAiStatus() }

    /**
     * Back out to Home: close any open visit or report and clear the state tied to it,
     * then refresh the lists.
     */
    fun goHome() {
        _screen.value = Screen.Home
        _current.value = null
        _ibex.value = null
        _report.value = ReportState.Idle
        _reportNotes.value = emptyList()
        refreshLists()
    }
    fun openSettings() { _screen.value = Screen.Settings }
    /** One step back for Choose unit and Edit unit: the unit form goes to the unit list, else home. */
    fun back() { if (_screen.value is Screen.EditUnit) _screen.value = Screen.PickUnit else goHome() }

    private fun isOnline(): Boolean {
        val cm = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network this is null, which counts as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // VALIDATED means the system confirmed that this network actually reaches the internet. A
        // connected network behind a captive portal therefore still counts as offline.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun watchNetwork() {
        val cm = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // If the callback can't be registered, the failure is swallowed. Queued AI jobs then run
        // only when settings are saved or a photo is queued.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // A new network starts draining the queue. Status changes arrive through
                // onCapabilitiesChanged.
                override fun onAvailable(network: Network) { processAiQueue() }
                override fun onCapabilitiesChanged(
                    network: Network, caps: NetworkCapabilities,
                ) { refreshAiStatus() }
                override fun onLost(network: Network) { refreshAiStatus() }
            }.also { networkCallback = it })
        }
    }

    /** The network callback holds this view model, so it is released with it. */
    override fun onCleared() {
        val cm = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback?.let(cm::unregisterNetworkCallback)
    }

    fun refreshAiStatus() {
        val jobs = aiQueue.list()
        _aiJobs.value = jobs
        // Arguments are positional, so their order must match AiStatus's fields: job count,
        // online, then AI ready. The two Booleans could be swapped without a compile error.
        _ai.value = _ai.value.copy(
            jobs.size,
            isOnline(),
            settings.aiReady,
        )
    }

    fun saveSettings(
        key: String,
        enabled: Boolean,
        textModel: String,
        visionModel: String,
        techName: String,
        serverUrl: String = settings.serverUrl,
        serverToken: String = settings.serverToken,
    ) {
        settings.openRouterKey = key
        settings.aiEnabled = enabled
        settings.textModel = textModel
        settings.visionModel = visionModel
        settings.technicianName = techName
        settings.serverUrl = serverUrl
        settings.serverToken = serverToken
        refreshAiStatus()
        // A newly entered key or re-enabled AI can run jobs already waiting.
        processAiQueue()
    }

    fun readPhotoWithAi(photoId: String) {
        val v = _current.value ?: return
        // Saved first, so the stored visit matches the screen before a job that refers to it by id
        // is queued.
        saveNow()
        aiQueue.enqueue("readings", v.id, photoId)
        // The job is queued in every case. Only the feedback differs.
        _message.value = when {
            settings.aiReady && isOnline() -> "Reading the photo..."
            settings.aiReady -> "Queued. The photo will be read when the tablet is online."
            else -> "Queued. Add your OpenRouter key in Settings to run it."
        }
        refreshAiStatus()
        processAiQueue()
    }

    fun draftNotesWithAi() {
        val v = _current.value ?: return
        // The visit id is taken when the action starts. Opening another visit meanwhile doesn't
        // redirect the notes.
        viewModelScope.launch {
            _message.value = "Writing the service notes..."
            val result = writeNotes(v.id) { _message.value = it }
            // The final lines replace the progress text, joined with single spaces.
            _message.value = result.joinToString(" ")
        }
    }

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
                notesAuto = true)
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
                out = out.copy(
                    serviceNotes = out.serviceNotes.copy(
                        inspection = s.values["inspection"] ?: out.serviceNotes.inspection,
                        measurements = s.values["measurements"] ?: out.serviceNotes.measurements,
                        batteries = s.values["batteries"] ?: out.serviceNotes.batteries,
                        checklist = s.values["checklist"] ?: out.serviceNotes.checklist,
                        outlook = s.values["outlook"]?.takeIf { v -> v.isNotBlank() } ?: out.serviceNotes.outlook),
                    customerRecommendations = s.values["recommendations"]?.ifBlank { "No Recommendations" } ?: out.customerRecommendations,
                    actionRequired = s.values["actionRequired"]?.ifBlank { "No Action Required" } ?: out.actionRequired,
                    notesAuto = true,
                    suggestions = out.suggestions.filterNot { x -> x.id == s.id })
                applied = true
                msgs += if (s.source != "data") "Service notes written by AI from this visit's data."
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

    private suspend fun fetchAiKeyFromServer(): Boolean {
        // A key already stored counts as success without any network call.
        if (settings.openRouterKey.isNotBlank()) return true
        val cfg = server() ?: return false
        if (!isOnline()) return false
        val key = try { withContext(Dispatchers.IO) { readOpenRouterKey(cfg) } }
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
            _ai.value = _ai.value.copy(busy = true)
            val (done, failed) = withContext(Dispatchers.IO) { runAiQueue() }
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
                val fresh = withContext(Dispatchers.IO) { reloadVisit(cur) }
                // Only the AI's suggestions and each photo's aiReadAt come from disk; edits still
                // waiting for the debounced save stay.
                _current.value = cur.copy(photos = cur.photos.map { f -> fresh.photos.find { m -> m.id == f.id }?.let { f.copy(aiReadAt = it.aiReadAt) } ?: f }, suggestions = fresh.suggestions)
            }
            _message.value = "AI finished $done item(s)${if (failed > 0) ", $failed failed" else ""}"
        }
    }

    /** Fills the runtime from a display reading or an estimate (see RuntimeEstimator). */
    fun fillRuntime(): String {
        val cur = _current.value ?: return ""
        val est = RuntimeEstimator.fromVisit(cur)
            ?: return "No runtime available: no display runtime reading, and the estimate needs the jar amp-hour rating (Visit tab) plus today's load kW."
        update { it.copy(estimatedRuntime = est.text) }
        val source = if (est.source == "display") "Runtime taken from the UPS display: "
                     else "Runtime estimated from load and battery bank: "
        return source + est.text
    }

    private fun applyBatteryLog(v: Visit, s: Suggestion): Visit {
        var out = v
        // A battery test already present is kept.
        s.batteryTest?.let { log -> if (!out.batteryTest.isPresent) out = out.copy(batteryTest = log) }
        if (s.strings.isNotEmpty()) {
            val prev = _previous.value
            // String tests are replaced only when the visit has none or
            // VisitFactory.stillCarriedOver reports its strings true.
            val carrying = out.stringTests.isEmpty() ||
                VisitFactory.stillCarriedOver(out, prev).strings
            if (carrying) {
                out = out.copy(
                    stringTests = s.strings.mapIndexed { i, t ->
                        t.copy(referenceImpedanceMilliOhm = VisitFactory.referenceFor(out.unit, prev, t.label, i))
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
                if (est?.source == "display") withReadings.copy(estimatedRuntime = est.text) else withReadings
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

    /** Pull the server's unit list into this tablet, plus its AI key if we don't have our own. */
    fun syncFromServer() {
        // With no server configured nothing is launched and the sync status is left unchanged.
        val s = server() ?: run {
            _message.value = "Set the server address and token in Settings first."
            return
        }
        viewModelScope.launch {
            _sync.value = "Downloading units..."
            try {
                // The && short-circuits, so the server key is only fetched when this tablet has no
                // key of its own; gotAiKey stays false otherwise.
                val gotAiKey = settings.openRouterKey.isBlank() && fetchAiKeyFromServer()
                // `pullFromServer` is blocking network I/O — run it off the main thread.
                val (total, added) =
                    withContext(Dispatchers.IO) { pullFromServer(s) }
                val keyStatus = if (gotAiKey) {
                    ". AI key received from the server"
                } else ""
                _sync.value = "Synced $total units, $added new visits$keyStatus"
                _message.value = _sync.value
                // These follow-up steps only run after a successful download. An exception from
                // any of them is also caught below and reported as "Sync failed".
                refreshLists()
                // Run any queued AI passes now that the sync is done.
                processAiQueue()
                // Quiet update check after a successful sync.
                checkForUpdate(quiet = true)
            } catch (e: Exception) {
                _sync.value = "Sync failed: ${e.message}"
                _message.value = _sync.value
            }
        }
    }

    /** Upload the current visit to the server. Saves it locally first. */
    fun uploadVisit() {
        // With no open visit this does nothing and shows no status.
        val v = _current.value ?: return
        val cfg = server() ?: run {
            _upload.value = "No server configured (Settings)"
            return
        }
        // Saved before the upload starts so the visit is on disk even if the upload fails.
        saveNow()
        _upload.value = "Uploading..."
        viewModelScope.launch {
            try {
                // Blocking network I/O — keep it off the main thread.
                withContext(Dispatchers.IO) { uploadVisitWithPhotos(v, cfg) }
                // Local time cut to whole seconds with the 'T' replaced by a space.
                // LocalDateTime.toString drops the seconds when they are zero, so the stamp can
                // end at minutes.
                val now = LocalDateTime.now().withNano(0).toString().replace('T', ' ')
                _upload.value = "Uploaded $now"
            } catch (e: Exception) {
                _upload.value = "Upload failed: ${e.message}"
            }
        }
    }

    // ---------------- navigation ----------------

    /**
     * A scanned/typed upspm://unit/<id> code. Open that unit if we have it here; if not, try to
     * fetch just that one unit from the server (works when there's signal); only if that fails do
     * we tell the engineer to sync/import.
     */
    fun handleScannedCode(text: String) {
        // Takes the first match anywhere in the text. The id may only contain letters, digits, '_'
        // and '-'.
        val id = Regex("upspm://unit/([A-Za-z0-9_-]+)").find(text)?.groupValues?.get(1)
        if (id == null) {
            // Trimmed to 60 characters so a long scan doesn't flood the message.
            _message.value = "Not a Tech Connect unit code: ${text.take(60)}"
            return
        }
        viewModelScope.launch {
            var record = withContext(Dispatchers.IO) {
                loadUnitRecords()
            }.firstOrNull { it.unit.id == id }
            if (record == null) {
                val cfg = server()
                // The single-unit fetch is only tried when a server is set and the tablet is
                // online.
                if (cfg != null && isOnline()) {
                    _message.value = "Fetching unit from the server..."
                    record = try {
                        withContext(Dispatchers.IO) { syncUnit(this@AppViewModel, cfg, id) }
                    } catch (e: Throwable) {
                        // Any failure falls through to the "import a report" message.
                        null
                    }
                }
            }
            if (record == null) {
                _message.value = "Unit $id is not on this tablet. Tap Sync on the home screen " +
                    "with signal, or import its report."
                return@launch
            }
            startVisitFor(record)
        }
    }

    fun startNewVisit() {
        // Return to the unit list; the engineer picks the unit.
        refreshLists()
        _screen.value = Screen.PickUnit
    }

    /** Edit this tablet's copy of a unit's details. */
    fun editUnit(record: UnitRecord?) {
        _screen.value = Screen.EditUnit(record)
    }

    fun openVisit(id: String) {
        viewModelScope.launch { openVisitAction(id) }
    }

    fun deleteVisit(id: String) {
        viewModelScope.launch {
            // Blocking file I/O — keep it off the main thread.
            withContext(Dispatchers.IO) { deleteVisitOnRepo(this@AppViewModel, id) }
            refreshLists()
        }
    }

    fun toggleCompleted(id: String) {
        viewModelScope.launch {
            // Blocking file I/O — keep it off the main thread.
            val nowCompleted =
                withContext(Dispatchers.IO) { toggleCompletedOnRepo(id) }
            // Keep the open visit in sync if it's the one being toggled.
            _current.value?.let { if (it.id == id) _current.value = it.copy(completed = nowCompleted) }
            refreshLists()
            _message.value = if (nowCompleted) "Marked finished" else "Marked not finished"
        }
    }

    fun saveUnitAndStartVisit(unit: UpsUnit, site: Site) {
        viewModelScope.launch {
            val v = withContext(Dispatchers.IO) { saveUnitAndCreateVisit(unit, site) }
            // Opened only after the save finishes, so the visit is already stored.
            openVisit(v.id)
        }
    }

    fun startVisitFor(record: UnitRecord) = saveUnitAndStartVisit(record.unit, record.site)

    /** A new visit for the unit; a blank Lead engineer starts as Settings' technician name. */
    internal fun newVisit(unit: UpsUnit, site: Site): Visit = repo.newVisit(unit, site).let { v ->
        val tech = settings.technicianName
        if (v.engineers.firstOrNull().isNullOrBlank() && tech.isNotBlank()) v.copy(engineers = listOf(tech) + v.engineers.drop(1)) else v
    }

    /**
     * Imports a report and opens a visit created from it.
     * If the unit was already tested, only the header details are taken;
     * otherwise the report's measurements, if any, serve as the previous visit.
     */
    fun importReportAndStart(uri: Uri) {
        viewModelScope.launch {
            try {
                val (name, bytes) = withContext(Dispatchers.IO) { readReportFile(uri) }
                val parsed = withContext(Dispatchers.Default) { importReport(bytes, name) }
                val imported = parsed.visit
                // Measurements count only when the report has a start date and at least one string
                // test or parameter; a blank date means no previous visit can be taken from it.
                val hasMeasurements = imported.startedAt.isNotBlank() &&
                        (imported.stringTests.isNotEmpty() || imported.parameters.isNotEmpty())
                val existing = withContext(Dispatchers.IO) { findPreviousVisit(imported) }
                val visit = withContext(Dispatchers.IO) {
                    saveImportedVisit(existing, hasMeasurements, imported)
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
            _visits.value = withContext(Dispatchers.IO) { listVisits() }
            _units.value = withContext(Dispatchers.IO) { listUnits() }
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

    fun clearMessage() { _message.value = null }

    /** Show a dialog immediately. */
    fun showMessage(text: String) { _message.value = text }

    /** Save the current visit on the IO dispatcher and wait until it is stored,
     * cancelling any pending save first. */
    private suspend fun saveAndWait() {
        val v = _current.value ?: return
        // A pending save is cancelled so it does not run alongside this one.
        saveJob?.cancel()
        withContext(Dispatchers.IO) { repo.saveVisit(v) }
    }

    /** Recompute changes from current + previous. */
    internal fun recompare() {
        val cur = _current.value
        val prev = _previous.value
        // Changes stay empty until both a previous and a current visit exist.
        _changes.value = if (prev != null && cur != null) Comparison.compare(prev, cur) else emptyList()
    }

    // -- IBEX-Pro file import ------------------------------------------------

    /**
     * Load an IBEX file from a user-picked Uri.
     * Supports IBEX-Pro raw disk images (starting with "pqmJ") and exmons
     * text exports.
     */
    fun importIbexFile(uri: Uri) {
        viewModelScope.launch {
            try {
                val (displayName, bytes) = withContext(Dispatchers.IO) { readIbexFile(uri) }
                // A file must hold at least 4 bytes and start with "pqmJ" to be treated as a raw
                // image; anything else, including shorter files, goes to the text parser.
                val load = if (bytes.size >= 4 && String(bytes, 0, 4, Charsets.US_ASCII) == "pqmJ") {
                // A raw disk image from IBEX-Pro: keep the bytes and save a copy.
                val dataset = IbexDump.parse(bytes)
                val path = saveRawImage(bytes, displayName)
                IbexLoad(displayName, "IBEX-Pro raw download", dataset, bytes,
                    savedFile = path)
                } else {
                    val dataset = IbexExport.parse(String(bytes, Charsets.US_ASCII))
                    IbexLoad(displayName, "Exmons export", dataset, null, null)
                }
                _ibex.value = load.checked()
                autoAttach(load)
            } catch (e: Exception) {
                // Any read, parse or save failure lands here; _ibex keeps its previous value
                // because it is assigned only after parsing succeeds.
                _message.value = "Could not read file: ${e.message}"
            }
        }
    }

    // -- USB tester ----------------------------------------------------------

    fun refreshUsb() {
        // While a download runs, the transfer owns the USB state, so a refresh is ignored rather
        // than overwriting progress.
        if (usbJob?.isActive == true) return
        val tester = usbReader.findTester()
        _usb.value = when {
            tester == null -> UsbState.NoTester
            else -> UsbState.TesterFound(usbReader.describe(tester))
        }
    }

    /**
     * USB download. Finds the tester, asks for USB permission, waits
     * for the transfer and reports its progress, then parses the received
     * disk image, saves it and imports it.
     */
    fun readFromTester() {
        // Only one download runs at a time; a second call while one is active does nothing.
        if (usbJob?.isActive == true) return
        usbJob = viewModelScope.launch {
            try {
                val tester = usbReader.findTester()
                if (tester == null) {
                    _usb.value = UsbState.Error(
                        "No tester found. Plug the IBEX-Pro into the tablet's USB port."
                    )
                    return@launch
                }
                if (!usbReader.requestPermission(tester)) {
                    _usb.value = UsbState.Error("USB permission was not granted.")
                    return@launch
                }
                _usb.value = UsbState.WaitingForTransfer
                val image = usbReader.receiveImage(tester) { p ->
                    // After Cancel the read may still report a step; it must not undo Cancel's state.
                    if (isActive) _usb.value = when (p) {
                        is IbexUsbReader.Progress.WaitingForTransfer ->
                            UsbState.WaitingForTransfer
                        is IbexUsbReader.Progress.Receiving ->
                            UsbState.Receiving(p.received, p.total)
                    }
                }
                // Parsing runs on the Default dispatcher to keep the main thread free for progress
                // updates.
                val dataset = withContext(Dispatchers.Default) { IbexDump.parse(image) }
                val stamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
                // The name has one-second resolution, giving the form IBEX_yyyyMMdd_HHmmss.bin, so
                // two transfers within the same second get the same name.
                val name = "IBEX_$stamp.bin"
                val source = "$name (from tester)"
                val rawPath = saveRawImage(image, name)
                val load = IbexLoad(
                    source, "IBEX-Pro USB transfer", dataset, image,
                    savedFile = rawPath,
                ).checked()
                _ibex.value = load
                // On success the state returns to the connected tester rather than staying on the
                // last progress value.
                _usb.value = UsbState.TesterFound(usbReader.describe(tester))
                autoAttach(load)
            } catch (e: Exception) {
                // Cancel ends the job with a CancellationException, which is not a failed transfer.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // The exception message can be null; toString() keeps the error text from being
                // empty.
                _usb.value = UsbState.Error(e.message ?: e.toString())
            }
        }
    }

    /** Give up on the in-progress transfer and refresh the tester state. */
    fun cancelUsb() {
        // The job is dropped after cancelling so the following refresh is not skipped by the
        // active-job check.
        usbJob?.cancel()
        usbJob = null
        refreshUsb()
    }

    // ---- Raw IBEX scan image ----
    // Written into the visit's IBEX folder as-is and recorded on the visit by filename.
    // Returns the saved filename (null when there is no open visit).

    private suspend fun saveRawImage(bytes: ByteArray, name: String): String? {
        val v = _current.value ?: return null
        // Any character outside A-Z, a-z, 0-9, "_", "." and "-" becomes "_", and ".bin" is added
        // unless already present, so "scan 1" is saved as "scan_1.bin".
        val safe = name.replace(Regex("[^A-Za-z0-9_.-]"), "_").let {
            if (it.endsWith(".bin")) it else "$it.bin"
        }
        withContext(Dispatchers.IO) { File(repo.ibexDir(v.id), safe).writeBytes(bytes) }
        // Saving the same name again overwrites the file but doesn't record the filename twice.
        if (safe !in v.ibexImageFiles) update { it.copy(ibexImageFiles = it.ibexImageFiles + safe) }
        return safe
    }

    /** Run the tester QA checks on a fresh pull, dated by the visit's start day. */
    private fun IbexLoad.checked(): IbexLoad {
        // With no open visit the load is returned without any checks.
        val v = _current.value ?: return this
        // If startedAt doesn't parse, the checks get a null date rather than failing.
        val today = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull()
        return copy(warnings = TesterChecks.check(dataset, _previous.value, v.unit, today))
    }

    private fun autoAttach(load: IbexLoad) {
        val v = _current.value ?: return
        val prev = _previous.value
        val sets = load.dataset.banksWithData
        if (sets.isEmpty()) {
            _message.value = "The tester has no stored readings."; return
        }
        val expected = prev?.stringTests?.size ?: 0
        // The bank count is only compared when the previous visit had strings; with none, any
        // number of banks is accepted.
        if (expected > 0 && sets.size != expected) {
            _message.value = "Tester has ${sets.size} bank(s) with data but the last " +
                "report had $expected string(s). Attach the right banks below."
            return
        }
        val attached = mutableListOf<String>()
        sets.forEachIndexed { i, bank ->
            val label = ('A' + i.coerceIn(0, 25)).toString()
            val reference = VisitFactory.referenceFor(v.unit, prev, label, i)
            // Banks with no positive reference are left unattached for manual entry.
            if (reference > 0) {
                attachBank(bank, label, reference)
                attached += "$label (${bank.jarCount} jars, ref ${"%.2f".format(Locale.US, reference)})"
            }
        }
        _message.value = if (attached.isEmpty())
            "No reference impedance known for this unit yet. Enter it once below; later visits reuse it."
        else
            "Attached ${attached.size} string(s) with last report's references: ${attached.joinToString()}"
    }

    /** Attach a tester bank as a string test, replacing any string with the same label. */
    fun attachBank(bank: Bank, label: String, referenceMilliOhm: Double) = update { v ->
        val test = StringTest(
            label = label,
            testerBank = bank.number,
            testedAt = bank.testedAt?.toString() ?: "",
            referenceImpedanceMilliOhm = referenceMilliOhm,
            jars = bank.readings.map { JarResult(it.index, it.impedanceDisplay, it.voltageDisplay) },
        )
        // Replace an existing attach for the same label, else add.
        val others = v.stringTests.filterNot { it.label == label }
        // Sorting by label keeps strings in letter order whatever order they were attached in.
        v.copy(stringTests = (others + test).sortedBy { it.label })
    }.also { _message.value = "Bank ${bank.number} attached as String $label (${bank.jarCount} jars, reference ${"%.2f".format(Locale.US, referenceMilliOhm)} mΩ)" }

    fun removeString(label: String) = update { v ->
        v.copy(stringTests = v.stringTests.filterNot { it.label == label })
    }

    fun updateJar(label: String, jar: Int, impedanceMilliOhm: Double, voltage: Double) =
        update { v ->
            v.copy(stringTests = v.stringTests.map { st ->
                if (st.label != label) st else st.copy(jars = st.jars.map { j ->
                    if (j.jar == jar) j.copy(impedanceMilliOhm = impedanceMilliOhm, voltage = voltage) else j
                })
            })
        }

    fun editNotes(transform: (ServiceNotes) -> ServiceNotes) =
        update { it.copy(serviceNotes = transform(it.serviceNotes), notesAuto = false) }

    /** Fill still-empty parameters from the editable parameter table cells. */
    fun confirmTableCells() = update { v ->
        val xml = v.parameterTablesXml.ifEmpty { listOfNotNull(v.legacyParameterTableXml.ifBlank { null }) }
        // The legacy table is used only when there are no parameter tables; if it is also blank,
        // the list is empty.
        val cells = LegacyTables.editableCells(xml, v.unit.parameterLayout)
        // User-entered parameters win; the table cells only fill what's still empty.
        val fresh = cells.filter { v.parameters[it.key].isNullOrBlank() }.associate { it.key to it.value }
        v.copy(parameters = v.parameters + fresh)
    }

    fun setStringReference(label: String, referenceMilliOhm: Double) = update { v ->
        v.copy(stringTests = v.stringTests.map { st ->
            if (st.label == label) st.copy(referenceImpedanceMilliOhm = referenceMilliOhm) else st
        })
    }


    /**
     * A photo the camera is about to write to, awaiting its outcome. The
     * [file] comes from e.g. [preparePhoto]; the edge layer feeds its [uri]
     * to the camera app and reports back via [photoTaken].
     */
    class PendingPhoto(
        val id: String,
        val kind: PhotoKind,
        val file: File,
        /** What [file] is as a content URI, ready to hand to the camera/gallery. */
        val uri: Uri,
    )


    /** Polls the given Generex card, merges what it reports into the current visit and records the outcome. */
    fun pullFromGenerex(host: String, attachBacs: Boolean) {
        val address = host.trim()
        // A blank or whitespace-only address fails at once without any network call.
        if (address.isEmpty()) {
            _generex.value = GenerexState.Failed(address, "Enter the Generex card's IP address.")
            return
        }
        // Set before launching so the UI shows progress straight away.
        _generex.value = GenerexState.Working(address)

        viewModelScope.launch {
            try {
                // Network I/O off the main thread; the state updates stay here.
                val snapshot = withContext(Dispatchers.IO) { loadGenerexSnapshot(address) }
                val values = snapshot.parameters()
                // Seconds precision, in ISO local date-time form; the same stamp goes on the visit
                // and the recorded strings.
                val updatedAt = LocalDateTime.now().withNano(0).toString()

                // One write pulls everything: the card's address, read parameters,
                // the measured autonomy, and — opt-in — the cabinet's batteries.
                update { visit ->
                    var next = visit.copy(
                        unit = visit.unit.copy(network = visit.unit.network + ("generex_ip" to address)),
                        headerFlags = visit.headerFlags + ("batt_monitor" to "Y"),
                        parameters = visit.parameters + values,
                        generexPulledAt = updatedAt,
                    )
                    // Existing estimatedRuntime is overwritten only when the card reports an autonomy.
                    snapshot.autonomyMinutes?.let {
                        next = next.copy(estimatedRuntime = RuntimeEstimator.formatMinutes(it.toDouble()))
                    }
                    val reading = snapshot.bacs
                    if (attachBacs && reading != null && reading.modules.any { it.hasReading }) {
                        val reference = VisitFactory.referenceFor(visit.unit, _previous.value, "A", 0)
                        val recorded = reading.toStringTests(reference, updatedAt)
                        // A re-pull supersedes earlier strings with the same labels.
                        val replaced = recorded.map { it.label }.toSet()
                        next = next.copy(
                            stringTests = (visit.stringTests.filterNot { it.label in replaced } + recorded)
                                .sortedBy { it.label }
                        )
                    }
                    next
                }

                _generex.value = GenerexState.Done(snapshot, values.size)
            } catch (e: Exception) {
                // Falls back to toString for exceptions without a message, so the failure text is
                // never null.
                _generex.value = GenerexState.Failed(address, e.message ?: e.toString())
            }
        }
    }


    fun openWebPage(url: String) {
        _webPage.value = url
    }

    fun closeWebPage() {
        _webPage.value = null
    }

    /**
     * Saves a bitmap captured from the web page as a visit photo of kind
     * [PhotoKind.OTHER], through [preparePhoto]/[photoTaken], then stamps
     * [caption] onto the photo record.
     */
    fun saveWebCapture(bitmap: Bitmap, caption: String) {
        // With no open visit the capture is dropped silently.
        val pending = preparePhoto(PhotoKind.OTHER) ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { writeWebCapture(pending, bitmap) }
            // The capture is reported as successful, but photoTaken still checks the file; if it
            // is missing or empty the photo is dropped and the caption update below matches no
            // photo.
            photoTaken(pending, true)
            // The photo record only exists once photoTaken has appended it,
            // so the caption is set afterwards.
            updatePhoto(pending.id) { it.copy(caption = caption) }
            _message.value = "Saved to Photos: $caption"
        }
    }


    // --- photos: camera capture + gallery import ---

    /**
     * Allocates an id and a file for a photo about to be captured, or null if no
     * visit is open. The file is exposed through the app's FileProvider.
     */
    fun preparePhoto(kind: PhotoKind): PendingPhoto? {
        val visit = _current.value ?: return null
        // The first 8 characters of a random UUID are hex digits, so ids look like "p" plus 8 hex
        // characters and also name the file.
        val id = "p" + UUID.randomUUID().toString().take(8)
        val file = File(repo.photosDir(visit.id), "$id.jpg")
        // The authority must match the one the FileProvider is registered under, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            getApplication(),
            "${getApplication<Application>().packageName}.files",
            file,
        )
        return PendingPhoto(id, kind, file, uri)
    }

    /**
     * Reports the outcome of a camera capture. Registers the photo only if the
     * shot succeeded and actually produced a non-empty file; otherwise the file
     * is discarded. A real one is added to the visit and copied to the device's
     * Photos on a background thread.
     */
    fun photoTaken(p: PendingPhoto, ok: Boolean) {
        // Only a successful shot with a non-empty file is kept; anything else, including a
        // zero-byte file left by a cancelled camera, is deleted so no stray file stays in the
        // photos directory.
        if (!ok || !p.file.exists() || p.file.length() == 0L) {
            p.file.delete()
            return
        }
        val takenAt = LocalDateTime.now().withNano(0).toString()
        update { visit ->
            visit.copy(photos = visit.photos + Photo(
                id = p.id,
                kind = p.kind,
                file = "photos/${p.file.name}",
                takenAt = takenAt,
            ))
        }
        // Save the photo to the device's own Photos app, named from its kind.
        val visit = _current.value
        // Read after update so the copy to Photos is made with the visit that already lists this
        // photo; null if no visit is open, in which case nothing is copied.
        if (visit != null) {
            viewModelScope.launch(Dispatchers.IO) {
                PhoneCopies.savePhoto(
                    getApplication(),
                    visit,
                    p.file,
                    "${p.kind.name.lowercase()}-${takenAt.replace(':', '-')}.jpg",
                )
            }
        }
    }

    /** Imports photos picked from the gallery, kind-tagged, into the current visit. */
    fun importPhotos(kind: PhotoKind, uris: List<Uri>) {
        // An empty pick launches no import.
        if (uris.isEmpty()) return
        viewModelScope.launch { runPhotoImport(uris, kind) }
    }

    /** Applies [transform] to the photo with the given id in the current visit. */
    fun updatePhoto(id: String, transform: (Photo) -> Photo) {
        update { visit ->
            visit.copy(photos = visit.photos.map { if (it.id == id) transform(it) else it })
        }
    }

    /** Deletes the photo's file and removes its record from the current visit. */
    fun removePhoto(id: String) {
        val visit = _current.value ?: return
        // photo.file is relative to the visit directory, e.g. "photos/<id>.jpg" as stored by
        // photoTaken.
        visit.photos.firstOrNull { it.id == id }?.let { photo ->
            File(repo.visitDir(visit.id), photo.file).delete()
        }
        update { current ->
            current.copy(photos = current.photos.filter { it.id != id })
        }
    }

    /** The file behind [photo] in the current visit, or null if no visit is open. */
    fun photoFile(photo: Photo): File? {
        val visit = _current.value ?: return null
        return File(repo.visitDir(visit.id), photo.file)
    }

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
        val counts = ReadingCounts()
        val fresh = withContext(Dispatchers.IO) { repo.loadVisit(visitId) }
        // Only each photo's aiReadAt and the suggestions are taken from disk. Other edits held in
        // memory stay as they are.
        update { it.copy(photos = it.photos.map { f -> fresh.photos.find { m -> m.id == f.id }?.let { f.copy(aiReadAt = it.aiReadAt) } ?: f }, suggestions = fresh.suggestions) }
        update { v -> fillFromReadingSuggestions(counts, notes, prev, v) }
        if (counts.photosRead > 0) {
            val keptNote = if (counts.kept > 0) ", " + counts.kept + " kept as you entered them" else ""
            notes.add("AI read " + counts.photosRead + " display photo(s): " + counts.filled + " reading(s) filled in" + keptNote + ".")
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
        val visit = _current.value ?: return notes
        // Example: "" gives true; "2 h" when the previous visit was "2 h" gives true; "3 h"
        // against "2 h" gives false and keeps the entry.
        if (carried(visit.estimatedRuntime, prev?.estimatedRuntime)) {
            val rt = RuntimeEstimator.fromVisit(visit)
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

    /** What [fillFromReadingSuggestions] read, kept as entered and filled in. */
    private class ReadingCounts { var photosRead = 0; var kept = 0; var filled = 0 }

    /** True if [cur] was left blank, or carried over from the previous visit. */
    private fun isBlankOrCarried(cur: String, before: String?): Boolean =
        cur.isBlank() || (before != null && cur == before)

    /**
     * Fill [v]'s blank or carried-over readings from its readings suggestions,
     * counting what was read, kept and filled, and noting battery data taken from photos.
     */
    private fun fillFromReadingSuggestions(
        counts: ReadingCounts, notes: ArrayList<String>,
        prev: Visit?,
        v: Visit,
    ): Visit {
        var v1 = v
        // The blank test reads the original v, not v1, so a key filled by an earlier suggestion in
        // this loop still counts as blank for a later one and can be overwritten.
        for (sug in v1.suggestions.filter { it.kind == "readings" }) {
            counts.photosRead++
            val blanks = sug.values.filterKeys { id ->
                isBlankOrCarried(v.parameters[id].orEmpty(), prev?.parameters?.get(id))
            }
            // Example: a suggestion with 5 values, 2 of them blank or carried, adds 3 to kept and
            // 2 to filled.
            counts.kept += sug.values.size - blanks.size
            counts.filled += blanks.size
            v1 = v1.copy(
                parameters = v1.parameters + blanks,
                parameterLabels = v1.parameterLabels +
                    sug.labels.filterKeys { it in blanks },
            )
            // Snapshot before applying the battery log, so the checks below add a note only when
            // that step changed battery data.
            val before = v1
            v1 = applyBatteryLog(v1, sug)
            if (v1.batteryTest != before.batteryTest) {
                notes += "Battery test taken from a battery-log photo (${v1.batteryTest.method})."
            }
            if (v1.stringTests != before.stringTests) {
                notes += "${v1.stringTests.sumOf { it.jars.size }} battery " +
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
        if (v.stringTests.isEmpty() && !v.batteryTest.isPresent) {
            out += "No battery test: read the tester, or enter the load / runtime test " +
                "on the Batteries tab"
        } else if (v.stringTests.isNotEmpty() && VisitFactory.stillCarriedOver(v, prev).strings &&
            !v.batteryTest.isPresent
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
        viewModelScope.launch { runUpdateCheck(this@AppViewModel, quiet) }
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
    fun generateReport(): Unit = generateReport(force = false)

    fun generateReport(force: Boolean) {
        // With no current visit this returns at once and the report state is left as it was.
        val start = _current.value ?: return
        saveNow()
        _report.value = ReportState.Working("Checking photos, notes and runtime...")
        viewModelScope.launch {
            _report.value = try {
                _reportNotes.value = autoFillBeforeReport(start.id) { _report.value = ReportState.Working(it) }
                val blockers = reportBlockers(_current.value ?: start)
                // force skips only the blocker check. The photo, note and runtime auto-fill above
                // still runs.
                if (blockers.isNotEmpty() && !force) {
                    _report.value = ReportState.Blocked(blockers)
                    // Returning here skips the assignment that wraps the try, so Blocked stays the
                    // final state.
                    return@launch
                }
                // Read the visit again because the auto-fill may have changed it. Fall back to the
                // starting visit if none is current.
                val v = _current.value ?: start
                _report.value = ReportState.Working()
                val file = withContext(Dispatchers.IO) { buildReportFile(this@AppViewModel, v) }
                // Dropping the nanoseconds keeps the ISO string to whole seconds.
                update { it.copy(finishedAt = LocalDateTime.now().withNano(0).toString()) }
                saveNow()
                withContext(Dispatchers.IO) { saveReportAttachments(this@AppViewModel, v, file) }
                if (server() != null && isOnline()) {
                    uploadVisit()
                }
                ReportState.Done(file)
            } catch (e: Throwable) {
                // Point at the first frame inside the app's own code, if any.
                val where = e.stackTrace.firstOrNull { it.className.startsWith("com.rentania") }
                    ?.let { " at " + it.className.substringAfterLast('.') + "." + it.methodName + ":" + it.lineNumber }
                    ?: ""
                // For example, "IOException: no message at AppViewModel.buildReport:12".
                ReportState.Failed("${e::class.simpleName}: ${e.message ?: "no message"}$where")
            }
        }
    }

    /** Shareable FileProvider Uri for a file on disk. */
    fun shareUri(file: File): Uri {
        val app = getApplication<Application>()
        // The authority must match the FileProvider declared in the manifest, and the file must
        // sit under its configured paths or getUriForFile throws.
        return FileProvider.getUriForFile(app, app.packageName + ".files", file)
    }

    data class UpdateInfo(val versionName: String, val versionCode: Int, val builtAt: String, val sizeMb: Int)
}
