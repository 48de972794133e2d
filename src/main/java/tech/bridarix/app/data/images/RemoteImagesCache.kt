package tech.bridarix.app.data.images

import android.content.Context
import android.graphics.Rect
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Remote pictures: downloaded over HTTP once into a disk cache (`cacheDir/images`, one file per
 * URL), decoded to the size asked for and kept in a memory cache.
 */
object RemoteImages {
    /** Decoded pictures by URL, size and region; an eighth of the heap, in KB. */
    internal val memory = ImageMemoryCache((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt())

    private val http = OkHttpClient()
    private var folder: File? = null

    /** Sets the disk cache folder; called from `LumaSession.init`. */
    fun init(context: Context) {
        folder = File(context.cacheDir, "images").apply { mkdirs() }
    }

    /** The picture if it is already decoded in memory. */
    fun cached(url: String, maxSide: Int): ImageBitmap? = memory.get(key(url, maxSide))

    /** The picture, decoded so its longer side is about [maxSide] (0 = full size); null if it can't be had. */
    suspend fun load(url: String, maxSide: Int): ImageBitmap? {
        val key = key(url, maxSide)
        memory.get(key)?.let { return it }
        val file = fetch(url) ?: return null
        return withContext(Dispatchers.IO) { loadSampledBitmap(file, maxSide, url, key) }
    }

    /** Only [region] of the picture (e.g. one sprite-sheet cell). */
    suspend fun loadRegion(url: String, region: Rect, maxSide: Int): ImageBitmap? {
        val key = key(url, maxSide) + "#" + region.flattenToString()
        memory.get(key)?.let { return it }
        val file = fetch(url) ?: return null
        return withContext(Dispatchers.IO) { loadRegionBitmap(file, maxSide, region, url, key) }
    }

    private fun key(url: String, maxSide: Int) = "$url@$maxSide"

    /** The cached file of [url], downloading it first when missing. */
    private suspend fun fetch(url: String): File? = withContext(Dispatchers.IO) {
        val dir = folder ?: return@withContext null
        val target = File(dir, sha1(url))
        if (target.exists()) return@withContext target
        val bytes = try {
            http.newCall(Request.Builder().url(url).build()).execute().use {
                if (!it.isSuccessful) return@withContext null
                it.body.bytes()
            }
        } catch (e: IOException) {
            return@withContext null
        } catch (e: IllegalArgumentException) {
            // Not an http(s) URL.
            return@withContext null
        }
        if (writeFileAtomically(dir, target, bytes)) target else null
    }

    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
