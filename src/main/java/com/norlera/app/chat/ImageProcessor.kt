package com.norlera.app.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Image intake pipeline. Downsizes, applies the EXIF orientation and adaptively JPEG-compresses
 * (the re-encoded JPEG carries no EXIF).
 */
object ImageProcessor {

    /**
     * @param compress true for the small limit (<=800px, <=70,000 B); false for the large limit
     *   (<=1600px, <=512,000 B). Returns null when the image cannot be decoded or stays too large.
     */
    suspend fun prepare(raw: ByteArray, compress: Boolean): ByteArray? =
        withContext(Dispatchers.Default) {
            val target = if (compress) 800 else 1600
            val budget = if (compress) 70_000 else Wire.MAX_IMAGE_BYTES
            val bitmap = decode(raw, target) ?: return@withContext null
            // Qualities tried are 60, 50, 40 and 30 when compressing, and 82, 72, 62, 52, 42 and
            // 32 otherwise. 25 itself is never reached.
            for (quality in (if (compress) 60 else 82) downTo 25 step 10) {
                val data = jpeg(bitmap, quality)
                if (data.size <= budget) return@withContext data
            }
            // Last resort: shrink dimensions to 60% at a fixed quality, accepted within the same
            // budget.
            val w = (bitmap.width * 0.6).toInt().coerceAtLeast(1)
            val h = (bitmap.height * 0.6).toInt().coerceAtLeast(1)
            // coerceAtLeast(1) keeps a very thin bitmap from scaling to 0 pixels, which
            // createScaledBitmap rejects.
            val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
            jpeg(scaled, 40).takeIf { it.size <= budget }
        }

    private fun jpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    private fun decode(raw: ByteArray, target: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        // The bounds-only decode allocates no pixels. A non-positive size means the bytes could
        // not be decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Picks the largest power of two that keeps the longer side at or above target. For 4000px
        // and target 800 it gives 4 (1000px), since 8 would drop to 500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2

        val decoded = BitmapFactory.decodeByteArray(
            raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        // Honour EXIF orientation (phone photos are often stored rotated) and re-bake it into the
        // bitmap — the re-encoded JPEG drops all EXIF anyway.
        val degrees = runCatching {
            val orientation = ExifInterface(ByteArrayInputStream(raw)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)

        // Exact scale after sampling: a 1000px side with target 800 gives 0.8. Never upscales.
        val ratio = minOf(1f, target.toFloat() / maxOf(decoded.width, decoded.height))
        val matrix = Matrix().apply { if (ratio < 1f) postScale(ratio, ratio); if (degrees != 0f) postRotate(degrees) }
        // With no scale and no rotation, the decoded bitmap is returned without a copy.
        return if (matrix.isIdentity) decoded
        else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    }
}
