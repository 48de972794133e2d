package tech.bridarix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Decodes at most one binary frame at a time; decoding is the shared busy flag.
 */
class ScreenViewerWebSocketListener(
    private val decoding: AtomicBoolean,
    private val scope: CoroutineScope,
    private val frames: FrameBuffer,
    private val frameNo: MutableIntState,
    private val link: MutableState<LinkState>,
    private val socket: MutableState<WebSocket?>,
) : WebSocketListener() {

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        // A decode is still running: drop this frame but ack it so the sender keeps going
        if (!decoding.compareAndSet(false, true)) {
            webSocket.send("""{"t":"ack"}""")
            return
        }
        val data = bytes.toByteArray()
        scope.launch {
            val ok = withContext(Dispatchers.Default) { frames.decode(data) }
            // Cleared before the ack, because the ack lets the sender push the next frame, which
            // would otherwise be dropped as busy. The ack is sent even when decode fails.
            decoding.set(false)
            webSocket.send("""{"t":"ack"}""")
            if (ok) {
                frameNo.value += 1
                if (link.value != LinkState.Live) link.value = LinkState.Live
            }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // Only a close of the current socket ends a Live link; a late close from a replaced socket
        // is ignored.
        scope.launch {
            if (socket.value == webSocket && link.value == LinkState.Live) link.value = LinkState.Ended
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        scope.launch {
            if (socket.value == webSocket && link.value == LinkState.Live) link.value = LinkState.Ended
        }
    }
}
