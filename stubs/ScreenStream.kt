/*
 * Stand-in for the PC's LAN screen stream (what the PC program opens on `rtc` start): a TLS WebSocket
 * server on 127.0.0.1 at /screen?t=<token>&q=<quality>. Its certificate is made at start with okhttp-tls;
 * the SHA-256 of its DER encoding is the `fp` the start reply carries (ScreenViewer pins it). It sends
 * generated PNG frames (what FrameBuffer decodes), the first at once and each next one after the viewer's
 * {"t":"ack"} (at most one in flight), and takes ScreenViewer's input messages ({"t":"move",...}).
 * The WebSocket framing (RFC 6455) is written here over a plain SSLServerSocket: Ktor's CIO server has no TLS.
 */
package tech.bridarix.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class ScreenStream(private val pc: Pc) {
    private val cert = HeldCertificate.Builder().commonName("luma-pc").addSubjectAlternativeName("127.0.0.1").build()
    /** SHA-256 of the certificate, uppercase hex, as ScreenViewer compares it. */
    val fp: String = MessageDigest.getInstance("SHA-256").digest(cert.certificate.encoded).joinToString("") { "%02X".format(it) }
    private var server: ServerSocket? = null
    private var token = ""
    private val sockets = CopyOnWriteArrayList<Socket>()
    /** Input messages received from the viewer, in order (acks left out). */
    val inputs = CopyOnWriteArrayList<JsonObject>()
    /** Frames sent, over all connections. */
    val sent = AtomicInteger()
    /** True from `rtc` start until stop. */
    val running get() = server != null

    /** Opens the stream (once) with a new token; the reply `data` ScreenViewer's parseLan reads. */
    @Synchronized
    fun start(): JsonObject {
        token = UUID.randomUUID().toString().take(12)
        val srv = server ?: HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext().serverSocketFactory
            .createServerSocket(0, 8, InetAddress.getByName("127.0.0.1")).also { s ->
                server = s
                thread(isDaemon = true, name = "screen-accept") {
                    while (!s.isClosed) runCatching { s.accept() }.getOrNull()?.let { c -> thread(isDaemon = true) { serve(c) } }
                }
            }
        return buildJsonObject {
            put("type", "lan"); put("hosts", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("127.0.0.1")) })
            put("port", srv.localPort); put("token", token); put("fp", fp)
        }
    }

    @Synchronized
    fun stop() {
        runCatching { server?.close() }; server = null
        sockets.forEach { runCatching { it.close() } }; sockets.clear()
    }

    private fun serve(s: Socket) = s.use {
        sockets += s
        val input = DataInputStream(s.getInputStream().buffered())
        val out = s.getOutputStream()
        // The HTTP upgrade request, up to its blank line.
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
        val lines = head.lines()
        val query = lines[0].split(' ')[1].substringAfter('?', "").split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val key = lines.firstOrNull { it.startsWith("Sec-WebSocket-Key:", true) }?.substringAfter(':')?.trim()
        if (key == null || query["t"] != token) {
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray()); return
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        out.flush()
        val (w, h) = when (query["q"]) { "fhd" -> 960 to 540; "eco" -> 320 to 180; else -> 640 to 360 }
        // Frames go out on their own thread, at most about 8 a second, each after the last one's ack;
        // this thread reads the viewer's messages.
        val acks = Semaphore(1)
        thread(isDaemon = true) {
            var n = 0
            while (!s.isClosed) {
                if (!acks.tryAcquire(1, TimeUnit.SECONDS)) continue
                if (runCatching { send(out, 0x2, frame(w, h, n++)) }.isFailure) break
                sent.incrementAndGet()
                Thread.sleep(120)
            }
        }
        while (true) {
            val b0 = input.read(); if (b0 < 0) break
            val b1 = input.readUnsignedByte()
            var len = (b1 and 0x7f).toLong()
            if (len == 126L) len = input.readUnsignedShort().toLong() else if (len == 127L) len = input.readLong()
            val mask = ByteArray(4).also { if (b1 and 0x80 != 0) input.readFully(it) }
            val data = ByteArray(len.toInt()).also { input.readFully(it) }
            for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (b0 and 0x0f) {
                0x1 -> onInput(String(data), acks)
                0x8 -> { send(out, 0x8, data); break }
                0x9 -> send(out, 0xA, data)
            }
        }
    }

    private fun onInput(text: String, acks: Semaphore) {
        val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val t = msg["t"]?.jsonPrimitive?.content
        if (t == "ack") return acks.release()
        inputs += msg
        if (t == "move") {
            pc.cursorX = (pc.cursorX + (msg["dx"]?.jsonPrimitive?.doubleOrNull ?: 0.0) / 1000).coerceIn(0.0, 1.0)
            pc.cursorY = (pc.cursorY + (msg["dy"]?.jsonPrimitive?.doubleOrNull ?: 0.0) / 1000).coerceIn(0.0, 1.0)
        }
    }

    private fun send(out: OutputStream, opcode: Int, data: ByteArray) = synchronized(out) {
        out.write(0x80 or opcode)
        when {
            data.size < 126 -> out.write(data.size)
            data.size < 65536 -> { out.write(126); out.write(data.size shr 8); out.write(data.size and 0xff) }
            else -> { out.write(127); for (i in 7 downTo 0) out.write(((data.size.toLong() shr (8 * i)) and 0xff).toInt()) }
        }
        out.write(data); out.flush()
    }

    /** A desktop: dark background, a taskbar, a window in the running game's colour, a moving bar, the cursor. */
    private fun frame(w: Int, h: Int, n: Int): ByteArray {
        val cx = (pc.cursorX * w).toInt(); val cy = (pc.cursorY * h).toInt()
        val bar = (n * 6) % w
        val win = if (pc.game != null) 0x3A6EA5 else 0x2A2A33
        return Png.rgb(w, h) { x, y ->
            when {
                (x - cx) * (x - cx) + (y - cy) * (y - cy) < 25 -> 0xFFFFFF
                y > h - h / 12 -> 0x1B1B22
                y in h - h / 12 - 3 until h - h / 12 && x < bar -> 0xE8B04B
                x in w / 6 until w * 5 / 6 && y in h / 8 until h * 3 / 4 -> win
                else -> 0x0E0D12
            }
        }
    }
}
