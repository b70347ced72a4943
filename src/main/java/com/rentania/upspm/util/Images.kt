package com.rentania.upspm.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File

/** Loads camera photos without blowing the heap (decode-to-fit + EXIF rotation). */
object Images {
    data class Size(val width: Int, val height: Int)

    /** Bounds-only read — cheap, no pixel allocation. */
    fun size(file: File): Size {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, o)
        return Size(o.outWidth, o.outHeight)
    }

    /**
     * Decodes [file] downsampled (power-of-two subsampling), scales it so the longest side
     * is ≤ [maxSide], then rotates it upright from EXIF. Returns null if undecodable.
     */
    fun load(file: File, maxSide: Int): Bitmap? {
        val (w, h) = size(file)
        if (w <= 0 || h <= 0) return null

        var sample = 1
        // Halve until both sides are at most twice maxSide, so the decode stays at or above the
        // target and the final step only shrinks. Example: 4000×3000 at maxSide 1600 gives sample
        // 2, decoding 2000×1500.
        while (w / sample > maxSide * 2 || h / sample > maxSide * 2) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return null

        // Any EXIF read failure, and the mirrored orientations, leave the image unrotated.
        val deg = runCatching {
            when (ExifInterface(file.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)

        // Capped at 1, so small images are never enlarged. Example: 2000×1500 gives 0.8, so
        // 1600×1200.
        val scale = minOf(
            maxSide.toFloat() / decoded.width,
            maxSide.toFloat() / decoded.height,
            1f
        )
        val m = Matrix().apply {
            postScale(scale, scale)
            if (deg != 0f) postRotate(deg)
        }
        val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        // createBitmap may return the source itself when nothing changes; recycling it then would
        // destroy the result.
        if (out !== decoded) decoded.recycle()
        return out
    }

    /** ≤ [maxSide] px long edge, JPEG [quality] — the report-safe representation. */
    fun forReport(file: File, maxSide: Int = 1600, quality: Int = 82): Pair<ByteArray, Size>? {
        val bmp = load(file, maxSide) ?: return null
        val s = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, s)
        // Read before recycle.
        val size = Size(bmp.width, bmp.height)
        bmp.recycle()
        return s.toByteArray() to size
    }
}
