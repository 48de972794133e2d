/*
 * Runs one WebSocket session: it publishes the session on RemoteClient, sends the handshake, pings
 * every 15 seconds, and passes each text message to RemoteClient.handle along with the ready
 * latch.
 */
package tech.bridarix.app.data.remote

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Drives this WebSocket session: handshake, a ping loop, and the incoming read. */
internal suspend fun DefaultClientWebSocketSession.runSession(ready: CompletableDeferred<Boolean>) {
    RemoteClient.session = this
    send(Frame.Text("{\"protocol\":\"json\",\"version\":1}\u001e"))
    // The ping loop is a child of the session's scope, so it runs alongside the read loop below.
    val ping = launch {
        while (isActive) {
            delay(15000L)
            send(Frame.Text("{\"type\":6}\u001e"))
        }
    }
    try {
        for (frame in incoming) {
            if (frame is Frame.Text) {
                // Messages are separated by the record separator character
                for (m in frame.readText().split("\u001e")) {
                    if (m.isBlank()) continue
                    RemoteClient.handle(m, ready)
                }
            }
        }
    } finally {
        // This stops the pings whether incoming closes normally or throws.
        ping.cancel()
    }
}
