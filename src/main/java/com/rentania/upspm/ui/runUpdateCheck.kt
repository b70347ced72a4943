/*
 * Fetches the version JSON at model.versionUrl on the IO dispatcher, parses it into UpdateInfo and
 * compares its versionCode with BuildConfig.VERSION_CODE. The outcome is posted to model._update
 * as a message and to model._updateAvailable as a flag. Any exception while connecting or parsing
 * gives null. With quiet set, failure and up-to-date messages are suppressed, but an available
 * update is always announced.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.BuildConfig
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// In-app update: compare the server's build stamp with this phone's version and report the result.

suspend fun runUpdateCheck(model: AppViewModel, quiet: Boolean) {
    val info = withContext(Dispatchers.IO) {
        runCatching {
            val c = (URL(model.versionUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
            }
            val j = kotlinx.serialization.json.Json
                .parseToJsonElement(c.inputStream.bufferedReader().use { it.readText() }).jsonObject
            // A missing or non-numeric versionCode becomes 0, so it never counts as newer; size
            // becomes whole megabytes, e.g. 5,767,168 bytes gives 5.
            AppViewModel.UpdateInfo(
                versionName = j.s("versionName"),
                versionCode = j.s("versionCode").toIntOrNull() ?: 0,
                builtAt = j.s("builtAt"),
                sizeMb = ((j.s("size").toLongOrNull() ?: 0L) / (1024 * 1024)).toInt(),
            )
        }.getOrNull()
    }
    val mine = BuildConfig.VERSION_CODE
    // A failed check leaves _updateAvailable unchanged.
    if (info == null) {
        if (!quiet) model._update.value = "Could not reach the download server."
    } else if (info.versionCode > mine) {
        model._updateAvailable.value = true
        model._update.value = "Update available: ${info.versionName} (${info.sizeMb} MB, " +
            "built ${info.builtAt.take(16).replace('T', ' ')}). This phone has 2026.09.09-0ed5694."
    } else {
        model._updateAvailable.value = false
        if (!quiet) model._update.value = "This phone has the current version (2026.09.09-0ed5694)."
    }
}

// A string field of the version JSON, or "" when it is missing.
private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.content ?: ""
