package tech.bridarix.app.push

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import tech.bridarix.app.data.LumaSession

/**
 * Выбирает, как до телефона доходят уведомления, и держит этот канал.
 *
 * Google's push services are not available in this build, so the Google channel always reports
 * itself unavailable and Auto takes the Luma link ([LumaLinkService]). The chosen [mode] and
 * whether the link is wanted are kept in the app-private preferences "luma_push", so the sticky
 * link service still knows after a restart. [init] runs at start (MainActivity, the service).
 */
object PushManager {
    private var app: Context? = null
    private var prefs: SharedPreferences? = null

    private var modeState by mutableStateOf(PushMode.Auto)

    /** The delivery mode the user picked; kept across restarts. */
    var mode: PushMode
        get() = modeState
        set(value) {
            modeState = value
            prefs?.edit()?.putString("mode", value.name)?.apply()
        }

    /** The channel that delivers now. */
    var channel by mutableStateOf(PushChannel.None)
        private set

    /** The status line under the channel on the notifications screen. */
    var detail by mutableStateOf("")
        private set

    /** Xiaomi's MIUI stops background apps unless allowed; the screen shows extra help there. */
    val isXiaomi: Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

    /** While raised, [LumaLinkService] keeps the link to the push hub. */
    @Volatile
    var linkWanted = false
        private set

    /** Reads the saved mode and link flag; calling it again re-reads them. */
    fun init(context: Context) {
        app = context.applicationContext
        val p = context.applicationContext.getSharedPreferences("luma_push", Context.MODE_PRIVATE)
        prefs = p
        modeState = PushMode.entries.firstOrNull { it.name == p.getString("mode", null) } ?: PushMode.Auto
        linkWanted = p.getBoolean("link", false)
    }

    /** Brings the channel in line with the mode; signed out, nothing runs. */
    suspend fun sync() {
        val ctx = app ?: return
        if (!LumaSession.api.isLoggedIn()) {
            unregister()
            return
        }
        when (mode) {
            PushMode.Google -> {
                setLink(ctx, false)
                channel = PushChannel.None
                detail = "Сервисов Google на этом телефоне нет — выберите «Авто» или «Своё»"
            }
            PushMode.Auto, PushMode.Link -> {
                setLink(ctx, true)
                channel = PushChannel.Link
                detail = if (mode == PushMode.Auto) "Сервисов Google нет — работает своё соединение Luma"
                         else "Своё соединение с сервером Luma"
            }
        }
    }

    /** On sign-out: lowers the link and stops its service. */
    suspend fun unregister() {
        app?.let { setLink(it, false) }
        channel = PushChannel.None
        detail = ""
    }

    private fun setLink(ctx: Context, on: Boolean) {
        linkWanted = on
        prefs?.edit()?.putBoolean("link", on)?.apply()
        val intent = Intent(ctx, LumaLinkService::class.java)
        if (on) ContextCompat.startForegroundService(ctx, intent) else ctx.stopService(intent)
    }
}
