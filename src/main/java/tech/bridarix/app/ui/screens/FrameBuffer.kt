/*
 * Decodes image bytes into a three-slot ring of reused ARGB bitmaps and publishes each successful
 * result through front, which other threads read.
 */
package tech.bridarix.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory

// Tripple-buffered bitmap pool. Decode writes into the back buffer while
// the UI keeps drawing the front one — no allocation per frame in steady state.
class FrameBuffer {
    private val pool = arrayOfNulls<Bitmap>(3)
    private var index = 0

    @Volatile
    var front: Bitmap? = null
        private set

    fun decode(data: ByteArray): Boolean {
        // A bounds-only pass reads the image size without allocating pixels; a non-positive width
        // means the bytes could not be parsed.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, opts)
        if (opts.outWidth <= 0) return false

        // With three slots and index 0, decodes go to slot 1, then 2, then 0 again.
        val target = (index + 1) % pool.size
        var bmp = pool[target]
        if (bmp == null || bmp.width != opts.outWidth || bmp.height != opts.outHeight) {
            bmp = Bitmap.createBitmap(opts.outWidth, opts.outHeight, Bitmap.Config.ARGB_8888)
            pool[target] = bmp
        }

        val decodeOpts = BitmapFactory.Options().apply {
            inMutable = true
            inBitmap = bmp
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = runCatching {
            BitmapFactory.decodeByteArray(data, 0, data.size, decodeOpts)
        }.getOrNull() ?: return false

        // Store what the decoder returned, then advance index and front; a failed decode leaves
        // both unchanged.
        pool[target] = decoded
        index = target
        front = decoded
        return true
    }
}
