package tech.bridarix.app.data.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a picked image, applies EXIF rotation, center-crops it to the target
 * aspect ratio and downscales it so its width is at most the target width,
 * then re-encodes to JPEG.
 */
object ImagePrep {

    class Prepared(val bytes: ByteArray, val mime: String)

    suspend fun prepare(context: Context, uri: Uri, banner: Boolean): Prepared? =
        withContext(Dispatchers.IO) {
            // Decode bounds first to pick a sane sample size (memory guard).
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            /**
             * An unreadable or unopenable stream leaves the bounds unset, so null is returned.
             */
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null

            val minLong = if (banner) 1600 else 512
            val minShort = if (banner) 400 else 512
            // Largest power-of-2 sample that still keeps us >= the target rects,
            // so we never need to upscale later.
            var sample = 1
            /**
             * Width is checked against minLong and height against minShort. A 4000×3000 avatar
             * stops at sample 4 (1000×750), since /8 gives 500 < 512.
             */
            while ((bounds.outWidth / (sample * 2)) >= minLong &&
                (bounds.outHeight / (sample * 2)) >= minShort
            ) sample *= 2

            /**
             * The first stream was consumed by the bounds pass, so the image is opened again.
             */
            val decoded = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return@withContext null

            /**
             * Rotation comes before cropping so the crop follows the displayed orientation.
             */
            val rotated = rotateByExif(context, uri, decoded)

            // Center-crop to aspect ratio long/short = minLong/minShort.
            val targetAspect = minLong.toFloat() / minShort.toFloat()
            val w = rotated.width
            val h = rotated.height
            val srcAspect = w.toFloat() / h.toFloat()
            /**
             * Banners target 4:1, avatars 1:1. A 1000×750 avatar keeps 750×750 starting at x =
             * 125.
             */
            val cropped = if (srcAspect > targetAspect) {
                // too wide → crop sides
                val newW = (h * targetAspect).toInt()
                Bitmap.createBitmap(rotated, (w - newW) / 2, 0, newW.coerceAtLeast(1), h)
            } else {
                // too tall → crop top/bottom
                val newH = (w / targetAspect).toInt()
                Bitmap.createBitmap(rotated, 0, (h - newH) / 2, w, newH.coerceAtLeast(1))
            }

            // Downscale (never up) so the width is at most minLong.
            val scale = minOf(1f, minLong.toFloat() / cropped.width.toFloat())
            val out = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    cropped,
                    (cropped.width * scale).toInt(),
                    (cropped.height * scale).toInt(),
                    true,
                )
            } else cropped

            val bos = ByteArrayOutputStream()
            /**
             * The output is always JPEG, matching the mime below, so any transparency is lost.
             */
            out.compress(Bitmap.CompressFormat.JPEG, 88, bos)
            Prepared(bos.toByteArray(), "image/jpeg")
        }

    private fun rotateByExif(context: Context, uri: Uri, bmp: Bitmap): Bitmap {
        // Missing or unreadable EXIF falls back to normal orientation instead of failing the whole
        // prepare.
        val orientation = try {
            context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // Mirrored and transposed orientations fall to else and return the bitmap unchanged.
        val deg = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bmp
        }
        val m = Matrix().apply { postRotate(deg) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }
}
