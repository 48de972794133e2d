/*
 * Sends the opposite of the current login-approval state to the server and writes the result, a
 * message and the finished busy flag into the caller's three Compose states.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.runtime.MutableState
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LoginApprovalSettingDto

/** Переключение подтверждения входа на сервере. */
internal suspend fun toggleLoginApproval(
    on: Boolean,
    setting: MutableState<LoginApprovalSettingDto?>,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Requests !on, so on is the state being replaced: passing true asks the server to turn
    // approval off.
    when (val res = LumaSession.api.setLoginApproval(!on)) {
        is ApiResult.Ok -> {
            setting.value = res.value
            note.value = if (res.value.enabled) "Готово: новый вход без этого телефона не пройдёт" else null
        }
        is ApiResult.Fail -> note.value = res.message
    }
    // Reached after both Ok and Fail, so the flag ends false whichever result comes back.
    busy.value = false
}
