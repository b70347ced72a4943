/*
 * Copies a visit's photos and documents into a folder named after the visit. savePhoto and
 * saveDocument choose the MediaStore collection and a relative path under Pictures or Documents,
 * then hand off to save. On Android 10 and later, save inserts a pending MediaStore row, streams
 * the file into it and then clears the pending flag. Below Android 10 it copies the file into the
 * same relative path under the app's external files directory. A missing source file, a null
 * insert or stream, or any exception gives false.
 */
package com.rentania.upspm.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import java.io.File

/**
 * "Keep a copy on the phone". Saves into the public folders
 * under Pictures/UPS PM/<visit>/ or Documents/UPS PM/<visit>/ via MediaStore — no
 * storage permission needed on Android 10+.
 */
object PhoneCopies {
    private fun folderFor(v: Visit): String {
        val base = VisitJson.reportBaseName(v).ifBlank { v.id }
        // Each of \ / : * ? " < > | becomes a space, so "Site A/B" gives the folder "Site A B". A
        // blank base name falls back to the visit id.
        return base.replace(Regex("""[\\/:*?"<>|]"""), " ").trim()
    }

    fun savePhoto(ctx: Context, v: Visit, file: File, displayName: String = file.name): Boolean =
        save(
            ctx, file, "image/jpeg",
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "${Environment.DIRECTORY_PICTURES}/UPS PM/${folderFor(v)}",
            displayName
        )

    /**
     * The Files collection uses the primary external volume on Android 10+ and the "external"
     * volume name below it.
     */
    fun saveDocument(
        ctx: Context, v: Visit, file: File, mime: String, displayName: String = file.name
    ): Boolean = save(
        ctx, file, mime,
        MediaStore.Files.getContentUri(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.VOLUME_EXTERNAL_PRIMARY
            else "external"
        ),
        "${Environment.DIRECTORY_DOCUMENTS}/UPS PM/${folderFor(v)}",
        displayName
    )

    private fun save(
        ctx: Context, file: File, mime: String, collection: Uri,
        relativeDir: String, displayName: String
    ): Boolean {
        return runCatching {
            // This return exits save itself with false, not just the runCatching block, because
            // runCatching is inline.
            if (!file.exists()) return false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // No scoped storage below 10 → plain file copy.
                val dir = File(
                    ctx.getExternalFilesDir(null),
                    relativeDir
                ).apply { mkdirs() }
                // overwrite = true replaces an earlier copy that has the same display name.
                file.copyTo(File(dir, displayName), overwrite = true)
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDir)
                    // IS_PENDING 1 hides the new item from other apps until the bytes are written.
                    // The flag is reset to 0 after the copy.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = ctx.contentResolver
                val uri = resolver.insert(collection, values) ?: return false
                resolver.openOutputStream(uri)?.use { out ->
                    file.inputStream().use { it.copyTo(out) }
                } ?: return false
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
        }.isSuccess
    }
}
