/*
 * Loads a picked file fully into memory and pairs it with a display name, preferring the
 * provider's display name over the URI path.
 */
package com.rentania.upspm.ui

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns

/** (display name, bytes) of a picked file. */
internal suspend fun AppViewModel.readIbexFile(uri: Uri): Pair<String, ByteArray> {
    val resolver = getApplication<Application>().contentResolver
    // Throws IllegalStateException when the resolver returns no stream.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("Could not open file")
    var name = uri.lastPathSegment ?: "file"
    // A missing row or null column keeps the fallback: the last path segment, or "file".
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) name = it.getString(0) ?: name }
    return name to bytes
}
