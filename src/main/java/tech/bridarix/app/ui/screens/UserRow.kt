/*
 * Draws one tappable user row and marks users who are currently playing. The playing status is
 * looked up by id in LumaSession.friendsPlaying, not read from the UserDto. So any user in that
 * list gets the line "Играет в …" in green and a green-tinted border, and everyone else gets their
 * @username. trailingContent comes after the weighted text column, so it keeps its own width at
 * the right edge.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.UserDto
import tech.bridarix.app.ui.components.FramedAvatar
import tech.bridarix.app.ui.components.StyledNick
import tech.bridarix.app.ui.theme.LumaColors

/**
 * Строка пользователя: аватар с рамкой, ник в его стиле и под ним игра, если он сейчас играет,
 * иначе логин. [trailingContent] — действия справа.
 */
@Composable
fun UserRow(user: UserDto, onClick: () -> Unit, trailingContent: @Composable () -> Unit = {}) {
    val shape = RoundedCornerShape(18.dp)
    // The first entry with the same id wins; a user missing from the list gets null and is shown
    // as not playing.
    val playing = LumaSession.friendsPlaying.firstOrNull { it.id == user.id }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(LumaColors.surface)
            .border(1.dp, if (playing != null) LumaColors.online.copy(alpha = 0.25f) else LumaColors.border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Animation is turned off for avatars in rows like this.
        FramedAvatar(user.avatarUrl, user.avatarFrameId, user.nickname, 44.dp, LumaSession.avatarColorFor(user.id), animated = false)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            StyledNick(user.nickname, user.nickStyle, user.badgeId, 15.sp, animated = false)
            // A single line with an ellipsis keeps every row the same height, even for long game
            // titles.
            Text(
                if (playing != null) "Играет в ${playing.game}" else "@${user.username}",
                color = if (playing != null) LumaColors.online else LumaColors.muted,
                fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        trailingContent()
    }
}
