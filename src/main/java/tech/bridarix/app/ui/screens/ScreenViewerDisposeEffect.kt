package tech.bridarix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import tech.bridarix.app.data.remote.RemoteClient

class ScreenViewerDisposeEffect(
    private val scope: CoroutineScope,
    private val socket: MutableState<WebSocket?>,
    private val hostId: String,
) : DisposableEffectResult {

    override fun dispose() {
        // 1000 is the WebSocket normal-closure code; no reason text is sent.
        socket.value?.close(1000, null)
        // The stop command runs in scope, so dispose returns without waiting for it.
        scope.launch {
            RemoteClient.command(hostId, "rtc", buildJsonObject { put("type", "stop") })
        }
    }
}
