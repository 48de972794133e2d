package tech.bridarix.app.data.images

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

/**
 * Загружает файл в bitmap с прореживанием (inSampleSize), чтобы в памяти
 * держался довольно малый bitmap вместо полноразмерного (сэкономить RAM).
 */
internal suspend fun loadSampledBitmap(
    file: File,
    maxSide: Int,
    url: String,
    key: String
): ImageBitmap? {
    return try {
        // Сначала читаем только размеры, чтобы посчитать шаг прореживания.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass decodes nothing; it only fills outWidth and outHeight.
        BitmapFactory.decodeFile(file.path, bounds)
        var sampleSize = 1
        // A maxSide of zero or less keeps the full resolution.
        if (maxSide > 0) {
            val maxDim = maxOf(bounds.outWidth, bounds.outHeight)
            // Doubles only while the result stays at least maxSide. For example, 4000 px with
            // maxSide 1000 gives 4 (1000 px), and 3999 gives 2.
            while (maxDim / (sampleSize * 2) >= maxSide) sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeFile(file.path, options) ?: return null
        // Only successful decodes are cached under key.
        bitmap.asImageBitmap().also { RemoteImages.memory.put(key, it) }
    } catch (t: Throwable) {
        Log.w("RemoteImages", "Не удалось прочитать $url", t)
        null
    }
}
