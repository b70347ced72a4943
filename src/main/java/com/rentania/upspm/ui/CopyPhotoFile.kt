/*
 * Streams a content URI into the pending photo's file and returns whether the copy succeeded.
 */
package com.rentania.upspm.ui

import android.app.Application
import android.net.Uri
import com.rentania.upspm.ui.AppViewModel.PendingPhoto
import java.io.FileOutputStream

/** Copy the picked image into the pending photo's private file. */
internal suspend fun AppViewModel.copyPhotoFile(uri: Uri, photo: PendingPhoto): Boolean = runCatching {
    val resolver = getApplication<Application>().contentResolver
    // A null stream or any exception while opening, copying or writing yields false; the file is
    // left for the caller to delete.
    resolver.openInputStream(uri)?.use { input ->
        FileOutputStream(photo.file).use { input.copyTo(it) }
        true
    } ?: false
}.getOrDefault(false)
