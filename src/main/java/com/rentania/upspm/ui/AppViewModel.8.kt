package com.rentania.upspm.ui

import android.app.Application
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.data.VisitRepository
import com.rentania.upspm.util.PhoneCopies
import java.io.File
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = VisitRepository(application)

    /** The visit currently being worked on, or null when none is open. */
    private val _current = MutableStateFlow<Visit?>(null)
    /** The same site's most recent earlier visit, used for reference values. */
    private val _previous = MutableStateFlow<Visit?>(null)
    /** One-shot user messages. UI shows and clears. */
    private val _message = MutableStateFlow<String?>(null)

    /** A transient message the UI should show once and then clear. */
    val message: StateFlow<String?> = _message

    /** Progress and outcome of the latest Generex pull. */
    private val _generex = MutableStateFlow<GenerexState>(GenerexState.Idle)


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
        val uri: android.net.Uri,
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
                val snapshot = withContext(Dispatchers.IO) { GenerexLink.readSnapshot(address) }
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
                        updatedAt = updatedAt,
                    )
                    // Existing goodOk is overwritten only when the card reports an autonomy.
                    snapshot.autonomyMinutes?.let {
                        next = next.copy(goodOk = RuntimeEstimator.formatMinutes(it))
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


    /** The URL of the web page currently open, or null while none is. */
    private val _webPage = MutableStateFlow<String?>(null)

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
    fun saveWebCapture(bitmap: android.graphics.Bitmap, caption: String) {
        // With no open visit the capture is dropped silently.
        val pending = preparePhoto(PhotoKind.OTHER) ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { StorePhotos.writeCapture(pending, bitmap) }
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
    fun importPhotos(kind: PhotoKind, uris: List<android.net.Uri>) {
        // An empty pick launches no import.
        if (uris.isEmpty()) return
        viewModelScope.launch { runImport(uris, kind) }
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

}
