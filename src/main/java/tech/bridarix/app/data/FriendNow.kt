package tech.bridarix.app.data

import androidx.compose.ui.graphics.Color

/** A friend in a game right now; [sinceMillis] is the session start in epoch ms, if known. */
data class FriendNow(
    val id: Int,
    val nickname: String,
    val game: String,
    val steamAppId: Int?,
    val avatarColor: Color,
    val sinceMillis: Long?,
)
