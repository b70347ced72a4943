package com.rentania.upspm.ui

import android.app.Application
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val _current = MutableStateFlow<Visit?>(null)

    private val _report = MutableStateFlow<ReportState>(ReportState.Idle)

    private val _reportNotes = MutableStateFlow<List<String>>(emptyList())

    val message: StateFlow<String?> = _message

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
                val file = withContext(Dispatchers.IO) { buildReport(v) }
                // Dropping the nanoseconds keeps the ISO string to whole seconds.
                update { it.copy(reportAt = LocalDateTime.now().withNano(0).toString()) }
                saveNow()
                withContext(Dispatchers.IO) { recordReport(v, file) }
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

    class PendingPhoto(
        val id: String,
        val kind: PhotoKind,
        val file: File,
        val uri: Uri
    )

    data class UpdateInfo(val versionName: String, val versionCode: Int, val builtAt: String, val sizeMb: Int)
}
