/*
 * Copies each picked image into a newly prepared photo slot on the IO dispatcher, keeps non-empty
 * copies and sets a summary message.
 */
package com.rentania.upspm.ui

import android.net.Uri
import com.rentania.upspm.core.visit.PhotoKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Import picked images as [kind] photos and report how many of them
 * could be copied in.
 */
internal suspend fun AppViewModel.runPhotoImport(uris: List<Uri>, kind: PhotoKind) {
    var added = 0
    for (uri in uris) {
        // If no slot can be prepared, the loop stops and the remaining URIs count as failures.
        val photo = preparePhoto(kind) ?: break
        val ok = withContext(Dispatchers.IO) { copyPhotoFile(uri, photo) }
        // An empty copy counts as a failure, so its file is deleted rather than recorded.
        if (ok && photo.file.length() > 0) {
            photoTaken(photo, true)
            added++
        } else {
            photo.file.delete()
        }
    }
    // Full success names the kind in lowercase with underscores as spaces; any shortfall reports
    // added out of total.
    _message.value = if (added == uris.size) {
        "Added $added photo(s) as ${kind.name.lowercase().replace('_', ' ')}"
    } else {
        "Added $added of ${uris.size} photo(s); the rest could not be read"
    }
}
