package tech.bridarix.app.ui.screens

import androidx.compose.runtime.MutableState
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.UpdateAppearanceRequest

/** Commits appearance picks (frame/accent/banner set/nick style/badge). */
internal suspend fun updateAppearance(
    api: LumaApi,
    draftState: MutableState<Draft>,
) = api.updateAppearance(
    UpdateAppearanceRequest(
        draftState.value.frameId,
        draftState.value.accentId,
        draftState.value.bannerSetId,
        draftState.value.nickStyle,
        draftState.value.badgeId,
    ),
)
