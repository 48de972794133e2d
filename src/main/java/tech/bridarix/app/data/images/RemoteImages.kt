package tech.bridarix.app.data.images

import android.graphics.Rect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Ładuje obraz asynchronicznie przez [RemoteImages]. Na start zwraca wersję
 * z pamięci podręcznej (jeśli jest); gdy [url] == null — zwraca null.
 */
@Composable
fun rememberRemoteImage(url: String?, maxSide: Int = 0): State<ImageBitmap?> {
    // The cache is read synchronously so the first frame can already show a loaded image. Changing
    // url or maxSide restarts loading.
    val immediate = url?.let { RemoteImages.cached(it, maxSide) }
    return produceState(initialValue = immediate, url, maxSide) {
        value = url?.let { RemoteImages.load(it, maxSide) }
    }
}

/**
 * Ładuje fragment [region] obrazu przez [RemoteImages.loadRegion]. Zaczyna od null;
 * ładuje od nowa przy zmianie adresu, fragmentu lub [maxSide].
 */
@Composable
fun rememberRemoteRegion(url: String?, region: Rect, maxSide: Int = 0): State<ImageBitmap?> =
    produceState<ImageBitmap?>(initialValue = null, url, region, maxSide) {
        // region is a key compared by equality, so an equal Rect with new coordinates-free
        // identity does not reload.
        value = url?.let { RemoteImages.loadRegion(it, region, maxSide) }
    }
