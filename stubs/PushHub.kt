/*
 * Stand-in for the push hub (wss://push-hub.example/hubs/social, SignalR JSON protocol): takes the link
 * with the access_token query (HTTP 401 on a bad token), answers the handshake with {} and pings with
 * pings, and delivers the pushes the backend stand-in raises as {"type":1,"target":"Push","arguments":[msg]}.
 * The hub loop here is shared with the remote hub (RemoteHub.kt).
 */
package tech.bridarix.stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap

private const val RS = "\u001e"

/** One open hub link of a signed-in user. */
class HubLink(val userId: Int, val queue: Channel<String>) {
    fun send(msg: JsonObject) = queue.trySend(msg.toString() + RS).isSuccess
}

/** A SignalR JSON hub at [path]: token check, handshake, pings; invocations (type 1) go to [invoke]. */
fun Route.hub(path: String, backend: Backend, links: MutableSet<HubLink>, invoke: (HubLink, JsonObject) -> Unit) = route(path) {
    install(createRouteScopedPlugin("token$path") {
        onCall { call -> if (backend.userFor(call.request.queryParameters["access_token"]) == null) call.respond(HttpStatusCode.Unauthorized) }
    })
    webSocket {
        val link = HubLink(backend.userFor(call.request.queryParameters["access_token"]) ?: return@webSocket, Channel(Channel.UNLIMITED))
        val sender = launch { for (m in link.queue) send(Frame.Text(m)) }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                for (raw in frame.readText().split(RS)) {
                    val msg = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: continue
                    when (msg["type"]?.jsonPrimitive?.intOrNull) {
                        null -> { link.send(JsonObject(emptyMap())); links += link }     // handshake
                        1 -> invoke(link, msg)
                        6 -> link.send(buildJsonObject { put("type", 6) })
                        7 -> return@webSocket
                    }
                }
            }
        } finally {
            links -= link
            sender.cancel()
        }
    }
}

class PushHub(private val backend: Backend) {
    private val links: MutableSet<HubLink> = ConcurrentHashMap.newKeySet()

    init {
        backend.push = { userId, msg ->
            val frame = buildJsonObject { put("type", 1); put("target", "Push"); put("arguments", JsonArray(listOf(msg))) }
            links.filter { it.userId == userId }.count { it.send(frame) }
        }
    }

    fun route(r: Route) = r.hub("/hubs/social", backend, links) { _, _ -> }
}
