/*
 * Encodes a bitmap as JPEG at quality 90 into the pending photo's file, overwriting any existing
 * content.
 */
package com.rentania.upspm.ui

import android.graphics.Bitmap
import java.io.FileOutputStream

/**
 * Returns compress's success flag, and use closes the stream even when compress throws.
 */
suspend fun AppViewModel.writeWebCapture(photo: AppViewModel.PendingPhoto, bitmap: Bitmap): Boolean =
    FileOutputStream(photo.file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
