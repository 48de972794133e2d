package tech.bridarix.app.push

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.PushMessageDto

/**
 * Фоновая foreground-служба связи: держит WebSocket с хабом (?quiet=1)
 * и показывает пришедшие push-сообщения в шторку.
 *
 * Работает, пока поднят PushManager.linkWanted; при снятом флаге
 * служба останавливается.
 */
class LumaLinkService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private val json = Json { ignoreUnknownKeys = true }

    // ktor-клиент создаём только когда он реально понадобится (lazy).
    private val client: HttpClient by lazy { HttpClient(OkHttp) { install(WebSockets) } }

    override fun onCreate() {
        super.onCreate()
        val notification = PushNotifier.linkNotification(this)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
                )
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // Без уведомления служба живой не остаётся — останавливаемся.
            Log.w(TAG, "Не удалось стать foreground-службой", e)
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After the system restarts the sticky service, the flag comes from the saved settings.
        PushManager.init(applicationContext)
        // Флаг снят — служба не нужна.
        if (!PushManager.linkWanted) {
            stopSelf()
            // Not sticky, so the system does not restart a service that is not wanted.
            return START_NOT_STICKY
        }
        // Поднимаем цикл связи, если он ещё не жив.
        if (loop?.isActive != true) loop = scope.launch { run() }
        // Sticky, so the system restarts the service after killing it.
        return START_STICKY
    }

    private suspend fun run() {
        LumaSession.init(applicationContext)
        var backoff = 2      // сек; растёт по неудачам, сбрасывается после живой сессии
        var forceToken = false   // после 401 просим у accessToken() свежий токен
        while (scope.isActive && PushManager.linkWanted) {
            val token = LumaSession.api.accessToken(forceToken)
            if (token == null) {
                // Токена нет. Если и не вошли — останавливаем службу.
                // Иначе ждём и пробуем снова.
                if (!LumaSession.api.isLoggedIn()) { stopSelf(); return }
                // Logged in but no token yet: wait with the same doubling pause, capped at 60 s.
                delay(backoff * 1000L)
                backoff = (backoff * 2).coerceAtMost(60)
                continue
            }
            forceToken = false
            val started = System.currentTimeMillis()
            try {
                connect(token)
            } catch (e: Exception) {
                // Cancellation is rethrown so that scope.cancel() in onDestroy ends the loop
                // instead of being logged as a dropped link.
                if (e is CancellationException) throw e
                Log.i(TAG, "Связь прервалась: ${e.message}")
                // 401 = токен протух. Следующий круг возьмёт свежий.
                if (e.message?.contains("401") == true) forceToken = true
            }
            // Долгая живая сессия сбрасывает паузу; только частые быстрые
            // падения растягивают её, чтобы не долбить сеть без конца.
            backoff = if (System.currentTimeMillis() - started > 60_000L) 2
                      else (backoff * 2).coerceAtMost(60)
            delay(backoff * 1000L)
        }
    }

    /** Одно подключение к хабу. Живёт, пока ждёт кадры; возвращает/бросает при обрыве. */
    private suspend fun connect(accessToken: String) {
        val wsUrl = LumaSession.pushHubUrl.replace("https://", "wss://").replace("http://", "ws://") +
            "/hubs/social?quiet=1&access_token=" + URLEncoder.encode(accessToken, "UTF-8")
        client.webSocket(wsUrl) {
            // Рукопожатие протокола
            send(Frame.Text("{\"protocol\":\"json\",\"version\":1}$RS"))
            // Keep-alive: каждые 15 с шлём ping (тип 6), пока сессия жива.
            val ping = launch {
                while (isActive) {
                    delay(15_000)
                    send(Frame.Text("{\"type\":6}$RS"))
                }
            }
            try {
                for (frame in incoming) {
                    if (frame is Frame.Text) {
                        for (msg in frame.readText().split(RS)) {      // могут прийти несколько через RS
                            if (msg.isBlank()) continue
                            handle(msg)
                        }
                    }
                }
            } finally {
                // Stops the ping loop however reading ends, normally or by exception.
                ping.cancel()
            }
        }
    }

    private fun handle(raw: String) {
        // Messages that are not a JSON object or have no numeric type are dropped.
        val obj = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return
        val type = obj["type"]?.jsonPrimitive?.int ?: return
        when (type) {
            1 -> {          // пришёл push
                if (obj["target"]?.jsonPrimitive?.content != "Push") return
                // Only the first argument is used, and only if it is an object.
                val dto = obj["arguments"]?.jsonArray?.firstOrNull() as? JsonObject ?: return
                val msg = runCatching { json.decodeFromJsonElement(PushMessageDto.serializer(), dto) }
                    .getOrNull() ?: return
                PushNotifier.show(applicationContext, msg)
            }
            // Throwing leaves the read loop, the finally stops the ping, and run() reconnects
            // after the backoff pause.
            7 -> throw IllegalStateException("closed by server: $raw")   // закрыто сервером → переподключение
            else -> { /* остальные типы игнорируем */ }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancel the loop first so it does not use the client after it is closed.
        scope.cancel()
        runCatching { client.close() }    // гасим ktor/OkHttp-движок
        super.onDestroy()
    }

    private companion object {
        const val TAG = "LumaLink"
        const val NOTIFICATION_ID = 7001
        /**
         * Record separator that ends every hub message; one text frame may carry several.
         */
        const val RS = "\u001E"
    }
}
