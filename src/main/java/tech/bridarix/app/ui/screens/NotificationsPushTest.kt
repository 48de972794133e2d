/*
 * Requests a test push and puts a user-facing status line, or the failure message, into testText.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.runtime.MutableState
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.ApiResult

suspend fun runNotificationsPushTest(testText: MutableState<String?>) {
    testText.value = when (val res = LumaSession.api.pushTest()) {
        is ApiResult.Ok -> {
            // A device count of zero means the server has no registered device for this phone.
            if (res.value.devices > 0) {
                "Отправили — должно прийти через пару секунд"
            } else {
                "Сервер не знает этот телефон — нажмите «Переподключить»"
            }
        }
        is ApiResult.Fail -> res.message
    }
}
