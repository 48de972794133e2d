/*
 * Shows a live picture of a remote PC's screen and turns touches on it into mouse and keyboard
 * messages sent back to that PC. ScreenViewer first asks the PC through RemoteClient to start a
 * stream at the chosen quality, then parses the reply into LAN addresses, a port, a token and a
 * certificate hash. connect dials a WebSocket to every address at once and hands only the first
 * one to open to a listener. Each binary frame is decoded into the shared frames buffer, and a
 * counter makes the Canvas redraw. link drives the overlays, the timeouts and the retry button,
 * while Touchpad, the key chips and TypingField all send small JSON objects through input().
 */
package tech.bridarix.app.ui.screens

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import tech.bridarix.app.data.remote.RemoteClient
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LumaColors

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Connection details taken from the PC's start reply. Once parseLan has built one, hosts is never
 * empty.
 */
private data class LanInfo(
    val hosts: List<String>,
    val port: Int,
    val token: String,
    val fingerprint: String,
)

/**
 * Decides which overlay is shown. Connecting shows a spinner and Live shows no note, so the
 * picture stays clear. Failed shows failText with a retry button, and Ended offers to reconnect.
 * Both buttons only increment attempt, which restarts the connect effect.
 */
enum class LinkState {
    Connecting,
    Live,
    Failed,
    Ended,
}

/**
 * Returns null unless type is "lan" and every field is present. Host entries that are not
 * primitives are dropped. port must parse as an Int from the primitive's content, so both 8443 and
 * "8443" give 8443.
 */
private fun parseLan(json: JsonObject): LanInfo? {
    if ((json["type"] as? JsonPrimitive)?.content != "lan") return null
    val hosts = (json["hosts"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: return null
    val port = (json["port"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return null
    val token = (json["token"] as? JsonPrimitive)?.content ?: return null
    val fp = (json["fp"] as? JsonPrimitive)?.content ?: return null
    // Checked after the mapping, so an empty array, or one whose entries were all dropped, gives
    // null instead of a LanInfo with nothing to dial.
    if (hosts.isEmpty()) return null
    return LanInfo(hosts, port, token, fp)
}

/** Открыть /screen на каждом адресе параллельно — телефон сам находит живой
 * адрес ПК. Победитель отдаётся в слушатель единственным, остальные сразу
 * закрываются. */
private suspend fun connect(
    info: LanInfo,
    quality: String,
    listener: WebSocketListener,
): WebSocket? {
    val fingerprint = info.fingerprint
    // Accepts a server only when the SHA-256 of its leaf certificate's DER encoding equals
    // fingerprint. The rest of the chain is not examined and no issuer is consulted. Client
    // certificates are always refused.
    val trustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?): Unit =
            throw CertificateException()

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val cert = chain?.firstOrNull() ?: throw CertificateException("нет сертификата")
            // Each byte becomes two uppercase hex digits, so byte 0x0a becomes "0A". The
            // comparison ignores case, so a lowercase fp still matches.
            val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
                .joinToString("") { "%02X".format(it) }
            if (!digest.equals(fingerprint, ignoreCase = true)) {
                // Сертификат другого ПК — соединение отклоняется.
                throw CertificateException("это не тот ПК")
            }
        }

        // No accepted issuers are listed; only the leaf hash decides.
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    val ssl = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(trustManager), null)
    }
    // The hostname verifier returns true for any name, so the hash check in trustManager is the
    // only test of which server is accepted. A read timeout of 0 disables read timeouts, so pauses
    // in the stream do not end it; the 10 s ping checks the link instead. Each address gets 4 s to
    // connect.
    val client = OkHttpClient.Builder()
        .sslSocketFactory(ssl.socketFactory, trustManager)
        .hostnameVerifier { _, _ -> true }
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(10, TimeUnit.SECONDS)
        .build()
    // winner completes only once: either with the first socket to open, or with null when every
    // address has failed. remaining counts the addresses that have not failed yet.
    val winner = CompletableDeferred<WebSocket?>()
    val remaining = AtomicInteger(info.hosts.size)
    val sockets = ArrayList<WebSocket>()
    for (host in info.hosts) {
        sockets += client.newWebSocket(
            Request.Builder().url("https://$host:${info.port}/screen?t=${info.token}&q=$quality").build(),
            object : WebSocketListener() {
                // mine is set only on the winning socket, so messages, closes and failures from
                // losing sockets never reach the caller's listener. It is volatile because these
                // callbacks run on OkHttp's threads, not the caller's.
                @Volatile
                private var mine = false

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // complete returns false when another socket already won. The late socket is
                    // then closed with the normal code 1000.
                    if (winner.complete(webSocket)) {
                        mine = true
                        listener.onOpen(webSocket, response)
                    } else {
                        webSocket.close(1000, null)
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (mine) listener.onMessage(webSocket, bytes)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (mine) listener.onClosed(webSocket, code, reason)
                }

                // A losing socket's failure is only logged. When the last address fails, winner
                // resolves to null, so the caller does not sit through the full timeout. For
                // example, with three refusing hosts the counter goes 3, 2, 1, 0 and then
                // completes with null.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (mine) {
                        listener.onFailure(webSocket, t, response)
                    } else {
                        Log.i("LumaScreen", "$host: ${t.message}")
                        if (remaining.decrementAndGet() == 0) winner.complete(null)
                    }
                }
            },
        )
    }
    // Waits at most 9 s for a winner. If the time runs out, the result is null just as when every
    // address failed. A timeout or cancellation ends the race with null: sockets still connecting
    // are cancelled, and any that opens later loses and closes itself.
    try {
        return withTimeoutOrNull(9_000) { winner.await() }
    } finally {
        if (winner.complete(null)) sockets.forEach { it.cancel() }
    }
}

/**
 * Full-screen viewer for the PC hostId. onClose runs from the back button and from a back press
 * when the typing field is closed. All state is held in remember, so it lasts across
 * recompositions but not once the viewer leaves composition.
 */
@Composable
fun ScreenViewer(hostId: String, pcName: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val linkState = remember { mutableStateOf(LinkState.Connecting) }
    var link by linkState
    var failText by remember { mutableStateOf("") }
    var chrome by remember { mutableStateOf(true) }
    var typing by remember { mutableStateOf(false) }
    // quality is stored in these preferences under "quality", defaulting to "hd". Because quality
    // is a key of the connect effect, changing it restarts the stream.
    val prefs = remember { context.getSharedPreferences("luma_remote", Context.MODE_PRIVATE) }
    var quality by remember { mutableStateOf(prefs.getString("quality", "hd") ?: "hd") }
    // Retry counter. Incrementing it reruns the connect effect and the no-frames watchdog.
    var attempt by remember { mutableIntStateOf(0) }
    // Background decode coroutines write frames, and the Canvas reads it. frameNo goes up after
    // each decode, so the Canvas reads a new value and redraws.
    val frames = remember { FrameBuffer() }
    val frameNoState = remember { mutableIntStateOf(0) }
    var frameNo by frameNoState
    val socketState = remember { mutableStateOf<WebSocket?>(null) }
    var socket by socketState

    // Sends the object as a text frame. While socket is null (connecting or failed) or closed
    // (ended), the input is dropped without notice.
    fun input(message: JsonObject) {
        socket?.send(message.toString())
    }

    // The first back press closes the typing field; the next one leaves the viewer.
    BackHandler {
        if (typing) typing = false else onClose()
    }

    // Шаг 1: включить поток на ПК, шаг 2: открыть WebSocket.
    LaunchedEffect(attempt, quality) {
        // Each run starts from Connecting and closes any earlier socket before requesting a new
        // stream, so a quality change does not leave two streams open.
        link = LinkState.Connecting
        socket?.close(1000, null)
        socket = null
        // Asks the PC to start streaming at this quality. The reply must carry the LAN details
        // that parseLan reads.
        val reply = RemoteClient.command(
            hostId,
            "rtc",
            buildJsonObject {
                put("type", "start")
                put("q", quality)
            },
        )
        val info = reply.data?.let { parseLan(it) }
        // An ok reply whose data does not parse means the PC answered in a format without LAN
        // details, which gets the update message. A failed reply shows the server's error text, or
        // a default when that text is blank.
        if (!reply.ok || info == null) {
            failText = if (reply.ok) {
                "Обновите Luma на ПК — эта версия не умеет показывать экран по сети"
            } else {
                reply.error.ifBlank { "ПК не ответил" }
            }
            link = LinkState.Failed
            return@LaunchedEffect
        }
        // The busy flag is shared between the socket callback thread and the decode coroutine. At
        // most one frame decodes at a time. Frames that arrive meanwhile are dropped, not queued, so
        // the picture follows the newest frame instead of falling behind; each frame is acked.
        val ws = ScreenViewerWebSocketListener(AtomicBoolean(false), scope, frames, frameNoState, linkState, socketState)
        // Suspends for up to 9 s. A null result covers both cases: no address opened, or the time
        // ran out.
        val opened = connect(info, quality, ws)
        if (opened == null) {
            failText = "Телефон не нашёл ПК в сети. Подключите их к одному Wi-Fi и разрешите Luma в брандмауэре Windows (частные сети)"
            link = LinkState.Failed
        } else {
            socket = opened
        }
    }

    // Если кадры не пошли — показываем ошибку, а не вечный спиннер.
    LaunchedEffect(link, attempt) {
        // The effect restarts whenever link or attempt changes, but it only waits while the state
        // is Connecting. If no frame has arrived 12 s after connecting began, the state becomes
        // Failed. If Live arrives at 5 s, this run is cancelled and the new one returns at once.
        if (link != LinkState.Connecting) return@LaunchedEffect
        delay(12_000)
        if (link == LinkState.Connecting) {
            failText = "ПК не прислал картинку. Проверьте, что Luma на ПК запущена"
            link = LinkState.Failed
        }
    }

    // Панель скрывается сама через 4 секунды.
    LaunchedEffect(link, chrome) {
        // The effect restarts when chrome or link changes, so reopening the panel gives another
        // full 4 s. Leaving Live cancels the pending hide.
        if (link == LinkState.Live && chrome) {
            delay(4_000)
            chrome = false
        }
    }

    // Closes the stream and stops it on the PC when the viewer leaves composition. The keys are
    // Unit, so this happens only on disposal, not on each reconnect. The stop runs in the
    // activity's scope: the viewer's own is cancelled as it leaves.
    val activityScope = LocalLifecycleOwner.current.lifecycleScope
    DisposableEffect(Unit) { ScreenViewerDisposeEffect(activityScope, socketState, hostId) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Canvas(Modifier.fillMaxSize()) {
            // Чтение frameNo перерисовывает холст на каждом новом кадре.
            if (frameNo < 0) return@Canvas
            val bitmap = frames.front ?: return@Canvas
            // Fits the whole frame inside the canvas and centers it. For example, a 1920×1080
            // frame on a 1080×2340 canvas: scale = min(0.5625, 2.17) = 0.5625, the drawn size is
            // 1080×607.5, and the y offset is (2340−607.5)/2 ≈ 866.
            val scale = min(size.width / bitmap.width, size.height / bitmap.height)
            val drawWidth = bitmap.width * scale
            val drawHeight = bitmap.height * scale
            drawImage(
                image = bitmap.asImageBitmap(),
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(bitmap.width, bitmap.height),
                dstOffset = IntOffset(
                    ((size.width - drawWidth) / 2f).roundToInt(),
                    ((size.height - drawHeight) / 2f).roundToInt(),
                ),
                dstSize = IntSize(drawWidth.roundToInt(), drawHeight.roundToInt()),
                filterQuality = FilterQuality.Medium,
            )
        }
        // Covers the whole screen above the picture. Overlays declared after it sit above it and
        // handle their own touches.
        Touchpad(onInput = { input(it) }, modifier = Modifier.fillMaxSize())
        // Small status pill, shown only while the stream is live and the panel is hidden. Tapping
        // it brings the panel back.
        AnimatedVisibility(
            visible = !chrome && link == LinkState.Live,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 6.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x990E0D12))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(50))
                    .clickable(onClickLabel = "Показать панель", role = Role.Button, onClick = { chrome = true })
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(LumaColors.online))
                Spacer(Modifier.width(7.dp))
                Text(
                    "$pcName · ${qualityLabel(quality)}",
                    color = LumaColors.textSoft,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // The full top panel stays visible whenever the stream is not Live, so back and quality
        // stay reachable while connecting or after a failure.
        AnimatedVisibility(
            visible = chrome || link != LinkState.Live,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xB30E0D12))
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChromeButton(LumaIcons.back, "Назад", onClick = onClose)
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(pcName, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val (statusText, statusColor) = when (link) {
                            LinkState.Connecting -> "соединяемся по Wi-Fi…" to LumaColors.warning
                            LinkState.Live -> "в эфире · напрямую с ПК" to LumaColors.online
                            LinkState.Failed -> "не удалось соединиться" to LumaColors.danger
                            LinkState.Ended -> "соединение закрыто" to LumaColors.muted
                        }
                        Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(statusColor))
                        Spacer(Modifier.width(6.dp))
                        Text(statusText, color = LumaColors.muted, fontSize = 11.sp)
                    }
                }
                // Cycles hd → fhd → eco → hd, and any other value also goes to hd. Each tap saves
                // the new value and, through the effect key, reconnects at that quality.
                KeyChip(
                    qualityLabel(quality),
                    Modifier.width(78.dp),
                    onClick = {
                        quality = when (quality) {
                            "hd" -> "fhd"
                            "fhd" -> "eco"
                            else -> "hd"
                        }
                        prefs.edit().putString("quality", quality).apply()
                    },
                )
                Spacer(Modifier.width(8.dp))
                ChromeButton(LumaIcons.close, "Скрыть панель", onClick = { chrome = false })
            }
        }
        // Each state except Live shows a centered note; Live shows nothing over the picture.
        when (link) {
            LinkState.Connecting -> CenterNote {
                CircularProgressIndicator(
                    modifier = Modifier.size(30.dp),
                    color = LumaColors.gold,
                    strokeWidth = 3.dp,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    "Подключаемся к экрану $pcName",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Картинка идёт напрямую с ПК по Wi-Fi и зашифрована — сервер её не видит",
                    color = LumaColors.muted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            LinkState.Live -> Unit
            LinkState.Failed -> CenterNote {
                Icon(
                    LumaIcons.warning,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = LumaColors.warning,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Не получилось соединиться",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                Text(failText, color = LumaColors.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(14.dp))
                PillButton("Попробовать снова", onClick = { attempt++ })
            }
            LinkState.Ended -> CenterNote {
                Text("Соединение закрыто", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(12.dp))
                PillButton("Подключиться снова", onClick = { attempt++ })
            }
        }
        // The bottom bar also stays visible while typing after the link drops, so the typing field
        // can still be closed.
        AnimatedVisibility(
            visible = link == LinkState.Live || typing,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xCC0E0D12))
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                if (typing) {
                    // Each callback becomes one message: text insertions as "text", Send as the
                    // enter key, and each deleted character as one backspace.
                    TypingField(
                        onText = {
                            input(buildJsonObject {
                                put("t", "text")
                                put("s", it)
                            })
                        },
                        onEnter = {
                            input(buildJsonObject {
                                put("t", "key")
                                put("k", "enter")
                            })
                        },
                        onBackspace = {
                            input(buildJsonObject {
                                put("t", "key")
                                put("k", "backspace")
                            })
                        },
                        onDone = { typing = false },
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Opens or closes the typing field. highlight marks it as active.
                    KeyChip("⌨ Текст", Modifier.weight(1.4f), highlight = typing, onClick = { typing = !typing })
                    KeyChip("Esc", Modifier.weight(1f), onClick = {
                        input(buildJsonObject {
                            put("t", "key")
                            put("k", "esc")
                        })
                    })
                    KeyChip("Alt+Tab", Modifier.weight(1.3f), onClick = {
                        input(buildJsonObject {
                            put("t", "key")
                            put("k", "alttab")
                        })
                    })
                    KeyChip("Win", Modifier.weight(1f), onClick = {
                        input(buildJsonObject {
                            put("t", "key")
                            put("k", "win")
                        })
                    })
                    // Sends a right click directly, with no gesture needed.
                    KeyChip("ПКМ", Modifier.weight(1f), onClick = {
                        input(buildJsonObject {
                            put("t", "click")
                            put("b", "right")
                        })
                    })
                }
                if (!typing) {
                    Text(
                        "Касание — клик · палец — курсор · два пальца — прокрутка, тап двумя — ПКМ · долгое — перетащить",
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        color = LumaColors.faint,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Any value not listed, including "hd", shows as "720p".
 */
private fun qualityLabel(quality: String) = when (quality) {
    "eco" -> "Эконом"
    "fhd" -> "1080p"
    else -> "720p"
}

/**
 * Turns each touch gesture into messages: relative moves, scrolls, left or right clicks, and a
 * long-press drag bracketed by down and up. Deltas are sent, not absolute positions, so the screen
 * and the PC display need not match in size.
 */
@Composable
private fun Touchpad(onInput: (JsonObject) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A value of 1 means hidden. showRipple snaps it to 0 and animates it back to 1 over 350 ms,
    // and the Canvas draws only while the value is below 1.
    val ripple = remember { Animatable(1f) }
    var ripplePos by remember { mutableStateOf(Offset.Zero) }
    // Multiplies every finger delta: a 10 px move sends dx 17.
    val sensitivity = 1.7f

    fun showRipple(at: Offset) {
        ripplePos = at
        scope.launch {
            ripple.snapTo(0f)
            ripple.animateTo(1f, tween(350))
        }
    }

    fun vibrate() {
        // With no vibrator service, nothing happens. runCatching keeps any exception from vibrate
        // out of the gesture handler.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        runCatching {
            vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    Box(
        modifier = modifier.pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false lets the gesture start even when another handler has
                // already consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                val slop = viewConfiguration.touchSlop
                // fingers holds the largest number of fingers seen at once. A second finger
                // touching briefly therefore turns the whole gesture into a scroll or a right
                // click.
                var fingers = 1
                var travelled = 0f
                var dragging = false
                var lastPos = down.position
                while (true) {
                    // A finger held perfectly still sends no events, so the long press is also
                    // taken when none arrives within its time.
                    val event = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { awaitPointerEvent() }
                    if (event == null) {
                        if (!dragging && fingers == 1 && travelled < slop) {
                            dragging = true
                            vibrate()
                            showRipple(lastPos)
                            onInput(buildJsonObject { put("t", "down") })
                        }
                        continue
                    }
                    val pressed = event.changes.filter { it.pressed }
                    if (pressed.isEmpty()) break
                    fingers = maxOf(fingers, pressed.size)
                    // Only the first pressed pointer's movement counts, so a two-finger scroll
                    // follows that finger.
                    val change = pressed.first()
                    val delta = change.position - change.previousPosition
                    lastPos = change.position
                    // Adds up path length, not net displacement, so small back-and-forth jitter
                    // still adds up toward slop.
                    travelled += delta.getDistance()
                    // Долгое касание без движения начинает перетаскивание.
                    if (!dragging && fingers == 1 && travelled < slop &&
                        change.uptimeMillis - down.uptimeMillis > viewConfiguration.longPressTimeoutMillis
                    ) {
                        // "down" is sent once per gesture. Later movement still goes out as "move"
                        // until release sends "up".
                        dragging = true
                        vibrate()
                        showRipple(change.position)
                        onInput(buildJsonObject { put("t", "down") })
                    }
                    // Nothing moves until total travel reaches slop. After that, every nonzero
                    // delta is sent, including the one that crossed it. With a slop of 8 px and
                    // deltas of 5 and 5, the first delta sends nothing and the second sends 5.
                    if (travelled >= slop && delta != Offset.Zero) {
                        onInput(buildJsonObject {
                            put("t", if (fingers >= 2) "scroll" else "move")
                            put("dx", delta.x * sensitivity)
                            put("dy", delta.y * sensitivity)
                        })
                    }
                    // Consuming the changes keeps other pointer handlers from acting on these
                    // touches.
                    pressed.forEach { it.consume() }
                }
                // A drag ends with "up". Otherwise, short travel counts as a tap: a left click
                // with one finger, or a right click if two were ever down. A gesture that moved
                // past slop without dragging sends nothing more on release.
                if (dragging) {
                    onInput(buildJsonObject { put("t", "up") })
                } else if (travelled < slop) {
                    showRipple(lastPos)
                    onInput(buildJsonObject {
                        put("t", "click")
                        put("b", if (fingers >= 2) "right" else "left")
                    })
                }
            }
        },
    ) {
        // The ripple is drawn as a ring whose radius grows from 14 to 26 dp while its alpha fades
        // from 0.9 to 0.
        Canvas(Modifier.fillMaxSize()) {
            val p = ripple.value
            if (p < 1f) {
                drawCircle(
                    color = LumaColors.gold.copy(alpha = (1f - p) * 0.9f),
                    radius = (14f + 12f * p) * density,
                    center = ripplePos,
                    style = Stroke(width = density * 2f),
                )
            }
        }
    }
}

/** Поле печати: каждое изменение текста уходит на ПК сразу. */
@Composable
private fun TypingField(
    onText: (String) -> Unit,
    onEnter: () -> Unit,
    onBackspace: () -> Unit,
    onDone: () -> Unit,
) {
    // В поле всегда лежит один пробел, чтобы backspace было из чего удалять;
    // после каждого изменения поле возвращается к нему.
    var value by remember { mutableStateOf(" ") }
    // Focus is requested on first composition, so keyboard input goes to the field as soon as it
    // appears.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The field is 1 dp with transparent text and cursor, so it only collects keyboard input.
        // The Send action is mapped to Enter.
        BasicTextField(
            value = value,
            onValueChange = { v ->
                when {
                    // Compares the new text with the single space. Typing "ab" gives " ab" and
                    // sends "ab". Deleting the space gives "" and sends one backspace. A change
                    // that keeps the same length sends nothing, and the field is reset either way.
                    v.length > value.length -> onText(v.substring(value.length))
                    v.length < value.length -> repeat(value.length - v.length) { onBackspace() }
                }
                value = " "
            },
            modifier = Modifier.size(1.dp).focusRequester(focus),
            textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onEnter() }),
            singleLine = true,
            cursorBrush = SolidColor(Color.Transparent),
        )
        Text(
            "Печатайте — текст сразу появится на ПК. «Отправить» на клавиатуре — Enter",
            modifier = Modifier.weight(1f),
            color = LumaColors.textSoft,
            fontSize = 12.sp,
        )
        Spacer(Modifier.width(8.dp))
        PillButton("Готово", onDone)
    }
}

/**
 * Square 40 dp icon button. label serves as both the click label and the icon's content
 * description.
 */
@Composable
private fun ChromeButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(18.dp), tint = LumaColors.text)
    }
}

/**
 * The caller sets the width through modifier. highlight swaps to the gold background with the
 * matching ink color for the text.
 */
@Composable
private fun KeyChip(text: String, modifier: Modifier, highlight: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (highlight) LumaColors.gold else Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (highlight) LumaColors.goldInk else LumaColors.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Pill-shaped text button in gold, used for retry, reconnect and closing the typing field.
 */
@Composable
private fun PillButton(text: String, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(LumaColors.gold)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        color = LumaColors.goldInk,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Fills the screen and centers content in a dark rounded card, placing the note over the picture.
 */
@Composable
private fun CenterNote(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .padding(28.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xE6151318))
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}
