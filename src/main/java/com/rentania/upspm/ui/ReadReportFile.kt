package com.rentania.upspm.ui

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Read a picked document's bytes plus a best-effort display name,
 * falling back to the URI's last path segment.
 */
internal suspend fun AppViewModel.readReportFile(uri: Uri): Pair<String, ByteArray> {
    val resolver = getApplication<Application>().contentResolver
    // Reads the whole document into memory; an unopenable stream throws an error.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("Could not open file")
    var name = uri.lastPathSegment ?: "report.docx"
    // Display name replaces the fallback only if the first row holds a non-null value.
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) name = it.getString(0) ?: name }
    return name to bytes
}
