/*
 * Starts every stand-in at once on 127.0.0.1, in one Ktor CIO server: the backend (/api/..., /media/...),
 * the push hub (/hubs/social), the remote hub with the seed user's PC (/hubs/remote) and the city web app
 * (/city/index.html). Its base URL is what the app's "base_url" setting takes. Used by the tests and StartApp.
 */
package tech.bridarix.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object Stubs {
    class Running(val baseUrl: String, val backend: Backend, val pc: Pc, private val server: EmbeddedServer<*, *>) {
        fun stop() {
            pc.stream.stop()
            server.stop(0, 500)
        }
    }

    /** The seed data, stubs/seed.json (a test resource). */
    fun seed(): JsonObject = Json.parseToJsonElement(Stubs::class.java.getResource("/seed.json")!!.readText()).jsonObject

    /** Starts the stand-ins from a fresh seed; [port] 0 takes a free port. */
    fun start(port: Int = 0): Running {
        val seed = seed()
        val backend = Backend(seed)
        val pc = Pc(seed["pc"]!!.jsonObject)
        val pushHub = PushHub(backend)
        val remoteHub = RemoteHub(backend, listOf(pc))
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                pushHub.route(this)
                remoteHub.route(this)
                route("/api/{path...}") {
                    handle {
                        val r = backend.api(
                            call.request.httpMethod.value, call.request.path(), { call.request.queryParameters[it] },
                            call.receive<ByteArray>(), call.request.headers["Content-Type"]?.let { call.request.contentType().toString() },
                            call.request.headers["Authorization"]?.removePrefix("Bearer "),
                        )
                        call.respondBytes(r.body, ContentType.parse(r.type), HttpStatusCode.fromValue(r.status))
                    }
                }
                get("/media/{path...}") {
                    val r = backend.media(call.request.path())
                    call.respondBytes(r.body, ContentType.parse(r.type), HttpStatusCode.fromValue(r.status))
                }
                get("/city/index.html") {
                    call.respondText(Stubs::class.java.getResource("/city/index.html")!!.readText(), ContentType.Text.Html)
                }
            }
        }.start(wait = false)
        val bound = runBlocking { server.engine.resolvedConnectors().first().port }
        return Running("http://127.0.0.1:$bound", backend, pc, server)
    }
}
