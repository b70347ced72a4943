package com.rentania.upspm.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.UnitRecord
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val _screen = MutableStateFlow<Screen>(Screen.PickUnit)

    private val _current = MutableStateFlow<Visit?>(null)
    private val _message = MutableStateFlow("")

    private val _sync = MutableStateFlow("")
    private val _upload = MutableStateFlow("")
    val uploadStatus: StateFlow<String> = _upload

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
                // `downloadUnits` is blocking network I/O — run it off the main thread.
                val (total, added) =
                    withContext(Dispatchers.IO) { downloadUnits(s, getApplication()) }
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
                withContext(Dispatchers.IO) { uploadVisitData(getApplication(), v, cfg) }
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
                loadLocalRecords(getApplication())
            }.firstOrNull { it.unit.id == id }
            if (record == null) {
                val cfg = server()
                // The single-unit fetch is only tried when a server is set and the tablet is
                // online.
                if (cfg != null && isOnline()) {
                    _message.value = "Fetching unit from the server..."
                    record = try {
                        withContext(Dispatchers.IO) { fetchUnit(cfg, id, getApplication()) }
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
        viewModelScope.launch { openVisitBody(id) }
    }

    fun deleteVisit(id: String) {
        viewModelScope.launch {
            // Blocking file I/O — keep it off the main thread.
            withContext(Dispatchers.IO) { deleteVisitData(getApplication(), id) }
            refreshLists()
        }
    }

    fun toggleCompleted(id: String) {
        viewModelScope.launch {
            // Blocking file I/O — keep it off the main thread.
            val nowCompleted =
                withContext(Dispatchers.IO) { toggleDone(getApplication(), id) }
            // Keep the open visit in sync if it's the one being toggled.
            _current.value?.let { if (it.id == id) _current.value = it.copy(completed = nowCompleted) }
            refreshLists()
            _message.value = if (nowCompleted) "Marked finished" else "Marked not finished"
        }
    }

}
