package tech.bridarix.app.ui.components

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Remembers a [DeviceAuth] that confirms the user through the system
 * screen-lock credential screen. The pending callback receives
 * [DeviceAuthResult.Passed] when the screen returns RESULT_OK and
 * [DeviceAuthResult.Failed] otherwise.
 */
@Suppress("DEPRECATION")
@Composable
fun rememberDeviceAuth(): DeviceAuth {
    val context = LocalContext.current
    // Set once the DeviceAuth exists; read by the activity-result callback.
    var authRef: DeviceAuth? = null

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val pending = authRef?.pending
        authRef?.pending = null
        if (result.resultCode == Activity.RESULT_OK) {
            pending?.invoke(DeviceAuthResult.Passed)
        } else {
            // Any code other than RESULT_OK, including the user backing out, reports Failed.
            pending?.invoke(DeviceAuthResult.Failed)
        }
    }

    val auth = remember(context) {
        DeviceAuth(context) { title, subtitle ->
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Returns null when no screen lock is configured.
            val intent = keyguardManager.createConfirmDeviceCredentialIntent(title, subtitle)
            // false means no screen was launched, so this request never reaches the result
            // callback.
            if (intent == null) {
                false
            } else {
                launcher.launch(intent)
                true
            }
        }
    }
    // Reassigned on every composition so the result callback finds the remembered instance.
    authRef = auth
    return auth
}

/** Итог проверки владельца телефона. */
enum class DeviceAuthResult { Passed, Failed, NotSecured }

/**
 * Проверка владельца через экран блокировки. [launch] открывает системный экран и возвращает false,
 * если открыть нечего; ответ экрана приходит в [pending].
 */
class DeviceAuth(
    private val context: Context,
    private val launch: (title: String, subtitle: String) -> Boolean,
) {
    /** Ждёт ответа открытого экрана блокировки; null — ничего не ждём. */
    var pending: ((DeviceAuthResult) -> Unit)? = null

    /** Есть ли на телефоне PIN, графический ключ, пароль или биометрия. */
    fun isSecured(): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    /** Без блокировки экрана сразу отвечает [DeviceAuthResult.NotSecured]. */
    fun request(title: String, subtitle: String, onResult: (DeviceAuthResult) -> Unit) {
        pending = onResult
        if (!isSecured() || !launch(title, subtitle)) {
            pending = null
            onResult(DeviceAuthResult.NotSecured)
        }
    }
}

/** Коды 2FA открыты до момента [until] (мс эпохи); [open] открывает их на минуту. */
object AuthenticatorUnlock {
    var until by mutableLongStateOf(0L)
        private set

    fun open() { until = System.currentTimeMillis() + 60_000L }
}
