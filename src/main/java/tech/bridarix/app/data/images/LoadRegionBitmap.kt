package tech.bridarix.app.data.images

import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

/**
 * Вырезает только часть изображения (например, кадр спрайта) через
 * [BitmapRegionDecoder], не декодируя весь файл целиком.
 */
internal suspend fun loadRegionBitmap(
    file: File,
    maxSide: Int,
    region: Rect,
    url: String,
    key: String
): ImageBitmap? {
    return try {
        val decoder = BitmapRegionDecoder.newInstance(file.path, false) ?: return null
        var sampleSize = 1
        if (maxSide > 0) {
            val maxDim = maxOf(region.width(), region.height())
            // The step comes from the region, not the whole image. A 512 px frame with maxSide 200
            // gives 2.
            while (maxDim / (sampleSize * 2) >= maxSide) sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        // The decoder is created per call and released after one region, even when it fails.
        val bitmap = try { decoder.decodeRegion(region, options) } finally { decoder.recycle() }
        bitmap?.asImageBitmap()?.also { RemoteImages.memory.put(key, it) }
    } catch (t: Throwable) {
        Log.w("RemoteImages", "Не удалось вырезать кадр из $url", t)
        null
    }
}
