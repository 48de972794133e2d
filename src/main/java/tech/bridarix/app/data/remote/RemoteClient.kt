package tech.bridarix.app.data.remote

import android.util.Log

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import tech.bridarix.app.data.LumaSession

/** One of the user's PCs, as the remote hub lists it. */
data class RemoteHost(val id: String, val name: String, val online: Boolean)

/**
 * The PC's answer to a [RemoteClient.command]. When ok is false, error says why; it is blank when
 * the PC did not answer in time.
 */
data class RemoteReply(val ok: Boolean, val data: JsonObject?, val error: String)

/**
 * Клиент хаба «пульта для ПК»: одна WebSocket-связь с сервером, через которую телефон
 * отправляет команды своим ПК и получает их ответы.
 *
 * ## Wire protocol (SignalR JSON hub protocol, version 1)
 * - URL: `LumaSession.backendUrl` with `https://` → `wss://` (`http://` → `ws://`) +
 *   `/hubs/remote?access_token=<access token, URL-encoded>`.
 * - Every message is a JSON object ended by the record separator `\u001e`; one text frame may
 *   carry several.
 * - Handshake: the client sends `{"protocol":"json","version":1}`; the hub answers `{}`
 *   (or `{"error":"…"}`, which ends the link). Nothing is invoked before that answer.
 * - Ping: the client sends `{"type":6}` every 15 s; the hub may send the same (ignored).
 *   `{"type":7}` from the hub closes the link; the next call connects again.
 * - Client → hub invocations: `{"type":1,"invocationId":"<n>","target":"<method>","arguments":[…]}`,
 *   answered by a completion `{"type":3,"invocationId":"<n>","result":…}` or
 *   `{"type":3,"invocationId":"<n>","error":"…"}`. Hub methods:
 *   - `GetHosts()` → result `[{"id":"pc-1","name":"DESKTOP-1","online":true}, …]`: the signed-in
 *     user's PCs.
 *   - `SendCommand(hostId: String, command: {"id":"c<n>","name":"…","args":{…}})` → result
 *     `true` once the command is on its way to the PC; a completion with `error` (e.g.
 *     `"host_offline"`, `"unknown_host"`) when it can't be delivered.
 * - Hub → client: the PC's answer comes as an invocation without invocationId:
 *   `{"type":1,"target":"CommandReply","arguments":[{"id":"c<n>","ok":true,"data":{…}|null,"error":""}]}`
 *   with the `id` of the command it answers.
 *
 * ## Commands (name → args → reply data)
 * - `state` `{}` → `{"game":{"appId":570,"title":"Dota 2","seconds":3725}|null,
 *   "volume":40,"muted":false,"music":{"title":"…","artist":"…","playing":true}|null,
 *   "games":[{"appId":570,"title":"Dota 2"}, …]}`: `game` is the running game and how many
 *   seconds it has run, `games` what the PC can launch.
 * - `launch` `{"appId":570}` → `null`; `close` `{}` → `null` (closes the running game).
 * - `volume` `{"level":0..100}` and `mute` `{"on":true|false}` → `{"volume":n,"muted":b}`.
 * - `music` `{"action":"toggle"|"next"|"prev"}` → `null`.
 * - `power` `{"action":"sleep"|"restart"|"shutdown"|"lock"}` → `null`.
 * - `rtc` `{"type":"start","q":"hd"|"fhd"|"eco"}` → `{"type":"lan","hosts":["192.168.1.5",…],
 *   "port":8443,"token":"…","fp":"<SHA-256 of the stream's TLS leaf certificate (DER), hex>"}`;
 *   the phone then opens `wss://<host>:<port>/screen?t=<token>&q=<q>` (see ScreenViewer).
 *   `rtc` `{"type":"stop"}` → `null`.
 * A failed command answers `{"ok":false,"data":null,"error":"<text shown to the user>"}`.
 */
object RemoteClient {
    private const val TAG = "LumaRemote"
    /** Record separator that ends every hub message. */
    private const val RS = "\u001e"

    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // ktor-клиент создаём только когда он реально понадобится (lazy).
    private val client: HttpClient by lazy { HttpClient(OkHttp) { install(WebSockets) } }

    private val lock = Mutex()
    private var ready: CompletableDeferred<Boolean>? = null
    private var job: Job? = null
    private val ids = AtomicInteger(0)
    // Waits keyed by invocationId (hub calls) and by command id (the PC's replies).
    private val invokes = ConcurrentHashMap<String, CompletableDeferred<JsonElement?>>()
    private val replies = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()

    /** The open hub session, or null while there is none. */
    @Volatile
    var session: DefaultClientWebSocketSession? = null

    /** One connection to the hub; [ready] turns true after the handshake, false if it never does. */
    suspend fun runConnection(ready: CompletableDeferred<Boolean>) {
        try {
            val token = LumaSession.api.accessToken(false) ?: return
            val url = LumaSession.backendUrl.replace("https://", "wss://").replace("http://", "ws://") +
                "/hubs/remote?access_token=" + URLEncoder.encode(token, "UTF-8")
            client.webSocket(url) { runSession(ready) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.i(TAG, "Связь с хабом прервалась: ${e.message}")
        } finally {
            session = null
            ready.complete(false)
            // Whatever still waits on this link gets its answer now instead of at the timeout.
            invokes.values.forEach { it.complete(null) }
            replies.values.forEach {
                it.complete(buildJsonObject { put("ok", false); put("error", "Связь с сервером прервалась") })
            }
        }
    }

    /** Handles one hub message; [ready] is the latch of the connection it came on. */
    fun handle(message: String, ready: CompletableDeferred<Boolean>) {
        val obj = runCatching { json.parseToJsonElement(message).jsonObject }.getOrNull() ?: return
        when ((obj["type"] as? JsonPrimitive)?.intOrNull) {
            // The handshake answer is the only message without a type.
            null -> {
                ready.complete(obj["error"] == null)
                if (obj["error"] != null) throw IllegalStateException("handshake refused: $message")
            }
            1 -> if ((obj["target"] as? JsonPrimitive)?.content == "CommandReply") {
                val reply = (obj["arguments"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return
                val id = (reply["id"] as? JsonPrimitive)?.content ?: return
                replies[id]?.complete(reply)
            }
            3 -> {
                val id = (obj["invocationId"] as? JsonPrimitive)?.content ?: return
                val result = if (obj["error"] != null) null else obj["result"]?.takeIf { it !is JsonNull }
                invokes[id]?.complete(result)
            }
            7 -> throw IllegalStateException("closed by server: $message")
            else -> { /* пинги и прочее игнорируем */ }
        }
    }

    /** Connects if no link is alive or on its way; true once the hub has answered the handshake. */
    suspend fun ensureConnected(): Boolean {
        val r = lock.withLock {
            ready?.takeIf { job?.isActive == true } ?: CompletableDeferred<Boolean>().also { fresh ->
                ready = fresh
                job = scope.launch { ensureConnectedRun(fresh) }
            }
        }
        return withTimeoutOrNull(10_000) { ensureConnectedReady(r) } ?: false
    }

    /** Calls a hub method; null when there is no link, the hub answered an error, or no result. */
    suspend fun invoke(target: String, vararg args: JsonElement): JsonElement? {
        if (!ensureConnected()) return null
        val s = session ?: return null
        val id = ids.incrementAndGet().toString()
        val wait = CompletableDeferred<JsonElement?>()
        invokes[id] = wait
        return try {
            val msg = buildJsonObject {
                put("type", 1)
                put("invocationId", id)
                put("target", target)
                put("arguments", JsonArray(args.toList()))
            }
            s.send(Frame.Text(msg.toString() + RS))
            withTimeoutOrNull(10_000) { invokeResult(wait) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            null
        } finally {
            invokes.remove(id)
        }
    }

    /** Sends command [name] with [args] to the PC [hostId] and waits up to 15 s for its reply. */
    suspend fun command(hostId: String, name: String, args: JsonObject): RemoteReply {
        if (!ensureConnected()) return RemoteReply(false, null, "Нет связи с сервером")
        val id = "c" + ids.incrementAndGet()
        val wait = CompletableDeferred<JsonObject>()
        replies[id] = wait
        try {
            val cmd = buildJsonObject {
                put("id", id)
                put("name", name)
                put("args", args)
            }
            invoke("SendCommand", JsonPrimitive(hostId), cmd) ?: return RemoteReply(false, null, "ПК не в сети")
            val r = withTimeoutOrNull(15_000) { commandReply(wait) } ?: return RemoteReply(false, null, "")
            return RemoteReply(
                ok = (r["ok"] as? JsonPrimitive)?.booleanOrNull == true,
                data = r["data"] as? JsonObject,
                error = (r["error"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            )
        } finally {
            replies.remove(id)
        }
    }

    /** The signed-in user's PCs; null when the hub can't be reached. */
    suspend fun hosts(): List<RemoteHost>? {
        val list = invoke("GetHosts") as? JsonArray ?: return null
        return list.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            RemoteHost(
                id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                name = (o["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                online = (o["online"] as? JsonPrimitive)?.booleanOrNull == true,
            )
        }
    }
}
