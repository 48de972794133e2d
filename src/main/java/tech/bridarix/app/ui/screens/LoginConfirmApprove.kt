/*
 * Sends the login confirmation for a scanned QR code through one of two endpoints, then maps the
 * result onto the screen's login state and clears the busy flag.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.runtime.MutableState
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.QrInfoDto

suspend fun approveLogin(approval: Boolean, token: String, number: Int, info: QrInfoDto, state: MutableState<LoginState>, busy: MutableState<Boolean>) {
    val api = LumaSession.api
    // When approval is true, the approval endpoint is called; otherwise the QR endpoint gets the
    // same token and number.
    val result = if (approval) {
        api.approvalApprove(token, number)
    } else {
        api.qrApprove(token, number)
    }
    state.value = when (result) {
        is ApiResult.Ok -> {
            LoginState.Done(deviceName = info.deviceName)
        }
        is ApiResult.Fail -> {
            if (result.code == "qr_mismatch") {
                LoginState.Error(title = "Число не совпало", message = result.message)
            } else {
                LoginState.Error(title = "Не получилось", message = result.message)
            }
        }
    }
    busy.value = false
}
