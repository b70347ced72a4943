package com.rentania.upspm.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.AiJob
import com.rentania.upspm.data.AiQueue
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.data.VisitRepository
import com.rentania.upspm.usb.IbexUsbReader
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Everything the screens observe.
 */

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private var aiJob: Job? = null
    private var saveJob: Job? = null
    private var usbJob: Job? = null

    private val repo = VisitRepository(app)
    private val usbReader = IbexUsbReader(app)
    val settings = AppSettings(app)

    private val aiQueue = AiQueue(app, repo, settings)

    private val _ai = MutableStateFlow(AiStatus(0, false, settings.aiReady))
    private val _aiJobs = MutableStateFlow(emptyList<AiJob>())
    val aiJobs: StateFlow<List<AiJob>> = _aiJobs
    val ai: StateFlow<AiStatus> = _ai

    private val _screen = MutableStateFlow<Screen>(Screen.Home)
    val screen: StateFlow<Screen> = _screen

    private val _visits = MutableStateFlow<List<Visit>>(emptyList())
    val visits: StateFlow<List<Visit>> = _visits

    private val _units = MutableStateFlow<List<UnitRecord>>(emptyList())
    val units: StateFlow<List<UnitRecord>> = _units

    /** The visit currently open. */
    private val _current = MutableStateFlow<Visit?>(null)
    val current: StateFlow<Visit?> = _current

    /** The visit before `current`. */
    private val _previous = MutableStateFlow<Visit?>(null)
    val previous: StateFlow<Visit?> = _previous

    private val _changes = MutableStateFlow<List<Change>>(emptyList())
    val changes: StateFlow<List<Change>> = _changes

    private val _usb = MutableStateFlow<UsbState>(UsbState.NoTester)
    val usb: StateFlow<UsbState> = _usb

    /** The live IBEX panel reading. */
    private val _ibex = MutableStateFlow<IbexLoad?>(null)
    val ibex: StateFlow<IbexLoad?> = _ibex

    private val _report = MutableStateFlow<ReportState>(ReportState.Idle)
    val report: StateFlow<ReportState> = _report

    /** The service-note narrative for the report. */
    private val _reportNotes = MutableStateFlow<List<String>>(emptyList())
    val reportNotes: StateFlow<List<String>> = _reportNotes

    /** Transient one-line feedback shown by screens. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    private val _generex = MutableStateFlow<GenerexState>(GenerexState.Idle)
    val generex: StateFlow<GenerexState> = _generex

    /** URL to open in an embedded browser; null when none. */
    private val _webPage = MutableStateFlow<String?>(null)
    val webPage: StateFlow<String?> = _webPage

    /**
     * Init runs in declaration order, so anything called from here sees only the properties
     * declared above this line. _sync, _upload and the update fields below are not yet set.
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
            })
        }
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

    private val _sync = MutableStateFlow("")
    val syncStatus: StateFlow<String> = _sync

    private val _upload = MutableStateFlow("")
    val uploadStatus: StateFlow<String> = _upload

    private val apkUrl = "https://updates.example/app/UPS-PM-App.apk"
    private val versionUrl = "https://updates.example/app/version.json"

    private val _update = MutableStateFlow("")
    val updateStatus: StateFlow<String> = _update

    private val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean> = _updateAvailable

}
