/*
 * Claims the daily sparks reward, shows the returned text in message, then clears busy.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.runtime.MutableState
import tech.bridarix.app.data.LumaSession

suspend fun claimSparksDaily(message: MutableState<String>, busy: MutableState<Boolean>) {
    message.value = LumaSession.claimDaily()
    busy.value = false
}
