package tech.bridarix.app.ui.screens

import androidx.compose.runtime.MutableState
import tech.bridarix.app.data.api.LumaApi

/** Commits the profile fields (nickname, bio). */
internal suspend fun updateProfile(api: LumaApi, nick: String, draftState: MutableState<Draft>) =
    api.updateProfile(nick, draftState.value.bio.trim())
