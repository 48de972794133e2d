package tech.bridarix.app.data.images

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

/** LRU-кэш декодированных [ImageBitmap] в памяти процесса, ограничен по килобайтам. */
internal class ImageMemoryCache(maxKb: Int) : LruCache<String, ImageBitmap>(maxKb) {
    /**
     * Kilobytes at 4 bytes per pixel: 100×100 gives 39. Every entry counts at least 1.
     */
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        ((value.width * value.height * 4) / 1024).coerceAtLeast(1)
}
