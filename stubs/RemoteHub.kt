/*
 * Stand-in for the remote hub (backend /hubs/remote, SignalR JSON, as RemoteClient's KDoc describes) and
 * for one PC of the seed user running the PC program. The hub answers GetHosts and SendCommand; the PC
 * keeps its state (running game, volume, music, power) and answers each command with a CommandReply.
 * For `rtc` start it opens the TLS screen stream of ScreenStream.kt.
 */
package tech.bridarix.stubs

import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap

/** The PC: its games, what runs, sound, music and power; built from the seed's "pc". */
class Pc(seed: JsonObject) {
    val id = seed["id"]!!.jsonPrimitive.content
    val name = seed["name"]!!.jsonPrimitive.content
    val owner = seed["owner"]!!.jsonPrimitive.int
    private val games = seed["games"]!!.jsonArray.map { it.jsonObject }
    private val tracks = seed["music"]!!.jsonArray.map { it.jsonObject }
    /** The running game and when it started (ms), or null. */
    var game: JsonObject? = null
    private var gameSince = 0L
    var volume = seed["volume"]!!.jsonPrimitive.int
    var muted = false
    var track = 0
    var playing = false
    /** "on", "locked", "sleep" or "shutdown"; asleep or shut down the PC is offline. */
    var power = "on"
    val online get() = power == "on" || power == "locked"
    @Volatile var cursorX = 0.5
    @Volatile var cursorY = 0.5
    val stream = ScreenStream(this)

    fun host() = buildJsonObject { put("id", id); put("name", name); put("online", online) }

    private fun sound() = buildJsonObject { put("volume", volume); put("muted", muted) }

    /** Runs a command {"id","name","args"} and gives the CommandReply {"id","ok","data","error"}. */
    @Synchronized
    fun command(cmd: JsonObject): JsonObject {
        val args = cmd["args"] as? JsonObject ?: JsonObject(emptyMap())
        fun arg(k: String) = (args[k] as? JsonPrimitive)?.contentOrNull
        var error = ""
        val data: JsonElement = when (cmd["name"]?.jsonPrimitive?.content) {
            "state" -> buildJsonObject {
                put("game", game?.let { g -> JsonObject(g + ("seconds" to JsonPrimitive((System.currentTimeMillis() - gameSince) / 1000))) } ?: JsonNull)
                put("volume", volume); put("muted", muted)
                put("music", tracks.getOrNull(track)?.let { JsonObject(it + ("playing" to JsonPrimitive(playing))) } ?: JsonNull)
                put("games", JsonArray(games))
            }
            "launch" -> {
                val g = games.firstOrNull { it["appId"]!!.jsonPrimitive.int == args["appId"]?.jsonPrimitive?.intOrNull }
                if (g == null) error = "Этой игры нет на ПК" else { game = g; gameSince = System.currentTimeMillis() }
                JsonNull
            }
            "close" -> { game = null; JsonNull }
            "volume" -> { volume = (args["level"]?.jsonPrimitive?.intOrNull ?: volume).coerceIn(0, 100); sound() }
            "mute" -> { muted = args["on"]?.jsonPrimitive?.boolean ?: muted; sound() }
            "music" -> {
                when (arg("action")) {
                    "toggle" -> playing = !playing
                    "next" -> { track = (track + 1) % tracks.size; playing = true }
                    "prev" -> { track = (track + tracks.size - 1) % tracks.size; playing = true }
                    else -> error = "Неизвестное действие"
                }
                JsonNull
            }
            "power" -> {
                when (val a = arg("action")) {
                    "lock" -> power = "locked"
                    "restart" -> game = null
                    "sleep", "shutdown" -> { power = a; game = null; stream.stop() }
                    else -> error = "Неизвестное действие"
                }
                JsonNull
            }
            "rtc" -> if (arg("type") == "start") stream.start() else { stream.stop(); JsonNull }
            else -> { error = "ПК не знает такой команды"; JsonNull }
        }
        return buildJsonObject {
            put("id", cmd["id"] ?: JsonNull); put("ok", error.isEmpty())
            put("data", if (error.isEmpty()) data else JsonNull); put("error", error)
        }
    }
}

class RemoteHub(private val backend: Backend, private val pcs: List<Pc>) {
    private val links: MutableSet<HubLink> = ConcurrentHashMap.newKeySet()

    private fun completion(id: String, result: JsonElement? = null, error: String? = null) = buildJsonObject {
        put("type", 3); put("invocationId", id)
        if (error != null) put("error", error) else put("result", result ?: JsonNull)
    }

    fun route(r: Route) = r.hub("/hubs/remote", backend, links) { link, msg ->
        val id = msg["invocationId"]?.jsonPrimitive?.content ?: ""
        val args = msg["arguments"] as? JsonArray ?: JsonArray(emptyList())
        when (msg["target"]?.jsonPrimitive?.content) {
            "GetHosts" -> link.send(completion(id, JsonArray(pcs.filter { it.owner == link.userId }.map { it.host() })))
            "SendCommand" -> {
                val pc = pcs.firstOrNull { it.id == args.getOrNull(0)?.jsonPrimitive?.content && it.owner == link.userId }
                val cmd = args.getOrNull(1) as? JsonObject
                when {
                    pc == null || cmd == null -> link.send(completion(id, error = "unknown_host"))
                    !pc.online -> link.send(completion(id, error = "host_offline"))
                    else -> {
                        link.send(completion(id, JsonPrimitive(true)))
                        link.send(buildJsonObject { put("type", 1); put("target", "CommandReply"); put("arguments", JsonArray(listOf(pc.command(cmd)))) })
                    }
                }
            }
            else -> link.send(completion(id, error = "unknown_method"))
        }
    }
}
