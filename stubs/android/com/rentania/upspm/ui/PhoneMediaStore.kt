/*
 * Stand-in for the phone's media store (MediaStore.AUTHORITY), for tests under Robolectric, which
 * has none: the camera's and the report's copies in Pictures and Documents land here, and a test
 * puts files here as the gallery or another app would.
 * A test plugs it in with PhoneMediaStore.install() before it starts the job.
 */
package com.rentania.upspm.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

/**
 * The phone's media store under Robolectric: each item is its values and a file in the cache dir.
 * [install] registers it for MediaStore.AUTHORITY; [put] adds a file as another app would.
 */
class PhoneMediaStore : ContentProvider() {
    class Item(val uri: Uri, val values: ContentValues, val file: File) {
        val bytes get() = file.readBytes()
        operator fun get(column: String): String? = values.getAsString(column)
    }

    val items = mutableListOf<Item>()

    private fun item(uri: Uri) = items.firstOrNull { it.uri == uri }

    override fun onCreate() = true

    @Synchronized override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentUris.withAppendedId(uri, items.size + 1L)
        items += Item(row, ContentValues(values), File(context!!.cacheDir, "media-${items.size + 1}"))
        return row
    }

    @Synchronized override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        item(uri)?.let { it.values.putAll(values); 1 } ?: 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(item(uri)?.file ?: throw FileNotFoundException("No item $uri"), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        item(uri)?.let { i -> MatrixCursor(projection).apply { addRow(projection!!.map { i[it] }) } }

    override fun getType(uri: Uri) = item(uri)?.get(MediaStore.MediaColumns.MIME_TYPE)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    fun put(collection: Uri, name: String, bytes: ByteArray): Uri =
        insert(collection, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) })
            .also { item(it)!!.file.writeBytes(bytes) }

    companion object {
        fun install(): PhoneMediaStore = Robolectric.setupContentProvider(PhoneMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
