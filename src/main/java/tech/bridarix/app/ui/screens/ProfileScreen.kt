/*
 * Shows a user profile, either one's own or another user's, built from a single
 * ProfileRepository.load result. ProfileScreen owns the Load state and a reload counter. A
 * LaunchedEffect keyed on userId, on that counter and, for one's own profile, on LumaSession.me
 * reruns the load. The result selects one of three views: ProfileContent, an error panel whose
 * retry bumps the counter, or a spinner. ProfileContent lays out the header over the banner, the
 * level card, the stats, top games, friends and the wall, passing the navigation callbacks down.
 * ProfileMenu keeps its own open flag and starts sign-out on the session scope.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import tech.bridarix.app.data.LibraryGame
import tech.bridarix.app.data.Load
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.ProfileData
import tech.bridarix.app.data.ProfileRepository
import tech.bridarix.app.data.catalog.Accents
import tech.bridarix.app.data.catalog.CosmeticSets
import tech.bridarix.app.data.logoutSession
import tech.bridarix.app.ui.components.FramedAvatar
import tech.bridarix.app.ui.components.IconSquareButton
import tech.bridarix.app.ui.components.LevelBar
import tech.bridarix.app.ui.components.LevelPill
import tech.bridarix.app.ui.components.LumaCard
import tech.bridarix.app.ui.components.OutlineButton
import tech.bridarix.app.ui.components.RemoteImage
import tech.bridarix.app.ui.components.SectionHeader
import tech.bridarix.app.ui.components.StyledNick
import tech.bridarix.app.ui.components.frameOverflow
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/**
 * Профиль: свой (вкладка «Профиль», [userId] = null) или чужой (поверх вкладок). Баннер, аватар с
 * рамкой, ник со стилем и бейджем, уровень, счётчики, топ игр, друзья и стена. В своём — QR для
 * друзей и меню «⋮» с настройками и выходом.
 */
@Composable
fun ProfileScreen(
    userId: Int?,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onOpenGame: (Int, LibraryGame) -> Unit,
    onOpenEditProfile: () -> Unit = {},
    onOpenSessions: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
) {
    // The initial Loading makes the first frame show the spinner before the effect has produced
    // anything.
    var load by remember { mutableStateOf<Load<ProfileData>>(Load.Loading) }
    // Only changes to this value matter: incrementing it restarts the effect even though userId is
    // the same.
    var reload by remember { mutableIntStateOf(0) }
    // One's own profile is loaded again whenever the session's user changes (first sign-in
    // sync, an edited profile).
    LaunchedEffect(userId, reload, if (userId == null) LumaSession.me else null) {
        // Each rerun first shows the spinner again, so a retry or a changed user replaces the old
        // error or content instead of leaving it visible. For another user's profile the third key
        // is always null, so changes to LumaSession.me never reload it.
        load = Load.Loading
        // Only a missing session or user escapes load as an exception; it is shown like any failure.
        load = try {
            // load already returns a Load value, so its own Success or Error is stored as it is;
            // only thrown exceptions reach the catches.
            ProfileRepository.load(userId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a key change, which cancels the running effect, is
            // not turned into an error message written into load.
            throw e
        } catch (e: Exception) {
            // The fixed text is used when the exception carries no message.
            Load.Error(e.message ?: "Не удалось загрузить профиль")
        }
    }

    Box(Modifier.fillMaxSize().background(LumaColors.bg)) {
        // Copying into a local val lets the branches smart-cast; the delegated var load itself
        // cannot be smart-cast.
        when (val l = load) {
            is Load.Success -> ProfileContent(
                data = l.value,
                // The Profile tab has the bottom bar for leaving; only an opened profile gets Back.
                onBack = if (userId != null) onBack else null,
                onScan = onScan,
                onOpenUser = onOpenUser,
                onOpenGame = onOpenGame,
                onOpenEditProfile = onOpenEditProfile,
                onOpenSessions = onOpenSessions,
                onOpenNotifications = onOpenNotifications,
            )
            is Load.Error -> Column(
                Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 18.dp, vertical = 8.dp),
            ) {
                // As in ProfileContent, Back appears only when a specific user was opened.
                if (userId != null) IconSquareButton(LumaIcons.back, "Назад", onBack)
                Column(
                    Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(l.message, color = LumaColors.muted, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    // Bumping the counter changes a LaunchedEffect key, which reruns the whole
                    // load.
                    OutlineButton("Повторить", { reload++ })
                }
            }
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Any state other than Success or Error, including the initial Loading, shows this
                // spinner.
                CircularProgressIndicator(Modifier.size(30.dp), color = LumaColors.gold, strokeWidth = 3.dp)
            }
        }
    }
}

/**
 * Pure layout over already loaded data: onBack being null hides the Back button, and data.isMe
 * alone decides whether the QR button and the menu appear.
 */
@Composable
private fun ProfileContent(
    data: ProfileData,
    onBack: (() -> Unit)?,
    onScan: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onOpenGame: (Int, LibraryGame) -> Unit,
    onOpenEditProfile: () -> Unit,
    onOpenSessions: () -> Unit,
    onOpenNotifications: () -> Unit,
) {
    val user = data.user
    // The resolved accent colour is used here only for the glow inside the banner.
    val accent = Accents.color(user.accentId)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // The header column is drawn over the banner in the same Box; the 70dp spacer below lowers
        // the avatar onto the banner's lower, faded part.
        Box {
            // A cosmetic set's banner takes priority; only when bannerSetId has no set in
            // CosmeticSets is the user's own bannerUrl passed through api.media.
            Banner(
                url = CosmeticSets.get(user.bannerSetId)?.bannerUrl ?: LumaSession.api.media(user.bannerUrl),
                accent = accent,
            )
            Column(Modifier.statusBarsPadding().padding(start = 18.dp, top = 8.dp, end = 18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    onBack?.let { IconSquareButton(LumaIcons.back, "Назад", it) }
                    // The weighted spacer pushes the QR button and the menu to the right edge,
                    // even when there is no Back button on the left.
                    Spacer(Modifier.weight(1f))
                    if (data.isMe) {
                        IconSquareButton(LumaIcons.qr, "Мой QR-код", onScan)
                        Spacer(Modifier.width(8.dp))
                        ProfileMenu(onOpenEditProfile, onOpenSessions, onOpenNotifications)
                    }
                }
                Spacer(Modifier.height(70.dp))
                // The padding reserves the space that frameOverflow returns for this frame at 96dp
                // around the avatar.
                FramedAvatar(
                    avatarUrl = user.avatarUrl,
                    frameId = user.avatarFrameId,
                    name = user.nickname,
                    size = 96.dp,
                    fallback = LumaSession.avatarColorFor(user.id),
                    modifier = Modifier.padding(frameOverflow(user.avatarFrameId, 96.dp)),
                )
                Spacer(Modifier.height(12.dp))
                // StyledNick draws the equipped badge itself (hasBadge / CosmeticBadge).
                StyledNick(
                    text = user.nickname,
                    styleId = user.nickStyle,
                    badgeId = user.badgeId,
                    fontSize = 24.sp,
                )
                Text("@${user.username}", color = LumaColors.muted, fontSize = 13.sp)
                // The spacer is inside the check, so a blank bio leaves no empty gap under the
                // username.
                if (user.bio.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(user.bio, color = LumaColors.textSoft, fontSize = 14.sp)
                }
            }
        }

        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            LumaCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp, contentPadding = 16.dp, spacing = 10.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LevelPill(data.level)
                    Text(
                        data.level.tier.name,
                        color = data.level.tier.light, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f).padding(start = 10.dp),
                    )
                    Text("${formatHours(data.level.hours)} ч", color = LumaColors.muted, fontSize = 13.sp)
                }
                LevelBar(data.level, Modifier.fillMaxWidth().height(8.dp))
            }
            // Each tile has weight 1f, so the three share the width equally. Games and
            // achievements come as counts and go through formatThousands, while the friend count
            // is just the size of the loaded friends list.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Stat(formatThousands(data.games), "игр", Modifier.weight(1f))
                Stat(formatThousands(data.achievements), "достижений", Modifier.weight(1f))
                Stat("${data.friends.size}", "друзей", Modifier.weight(1f))
            }
        }

        // The whole section, header included, is skipped when there are no top games. At most ten
        // covers, each 200dp wide, are shown in a horizontal scroller, and each tap passes the
        // profile owner's id along with the game.
        if (data.topGames.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.padding(horizontal = 18.dp)) { SectionHeader(title = "Топ игр") }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    data.topGames.take(10).forEach { g ->
                        GameCover(
                            game = g,
                            modifier = Modifier.width(200.dp),
                            subtitle = "${formatHours(g.hours)} ч",
                            onClick = { onOpenGame(user.id, g) },
                        )
                    }
                }
            }
        }

        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The count in the header is the same list size as in the stats tile above.
            SectionHeader(title = "Друзья · ${data.friends.size}")
            if (data.friends.isEmpty()) {
                Text("Пока никого", color = LumaColors.muted, fontSize = 14.sp)
            } else {
                // Each row opens that friend's profile through onOpenUser.
                data.friends.forEach { f -> UserRow(user = f, onClick = { onOpenUser(f.id) }) }
            }

            Spacer(Modifier.height(10.dp))
            SectionHeader(title = "Стена")
            // With no comments only the placeholder shows, and the loop below draws nothing.
            if (data.comments.isEmpty()) {
                Text("На стене пока пусто", color = LumaColors.muted, fontSize = 14.sp)
            }
            data.comments.forEach { c ->
                LumaCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 18.dp, contentPadding = 14.dp, spacing = 8.dp) {
                    // Only the author line is clickable and opens the author's profile. The clip
                    // gives the press ripple rounded corners, and the comment text below is not
                    // part of the clickable area.
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(role = Role.Button) { onOpenUser(c.authorUserId) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FramedAvatar(
                            avatarUrl = c.authorAvatarUrl,
                            frameId = c.authorFrameId,
                            name = c.authorNickname,
                            size = 32.dp,
                            fallback = LumaSession.avatarColorFor(c.authorUserId),
                            animated = false,
                        )
                        // badgeId is passed as null, so wall entries never show the author's
                        // badge; avatar and nick animation are turned off in this list.
                        StyledNick(
                            text = c.authorNickname,
                            styleId = c.authorNickStyle,
                            badgeId = null,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(start = 10.dp),
                            animated = false,
                        )
                    }
                    Text(c.text, color = LumaColors.textSoft, fontSize = 14.sp)
                }
            }
        }
    }
}

/** Баннер профиля (набор или своё фото), растворяющийся в фон, со свечением акцента. */
@Composable
private fun Banner(url: String?, accent: Color) {
    // Three layers are drawn over each other. The first is the image at 60% opacity, if there is
    // one. Over it goes an accent glow centred on the top edge at 20% of the width, with a radius
    // of 0.9 of the width; on a 400px-wide banner that is centre (80, 0) and radius 360. Last
    // comes a vertical gradient.
    Box(Modifier.fillMaxWidth().height(240.dp)) {
        if (url != null) RemoteImage(url = url, modifier = Modifier.fillMaxSize().alpha(0.6f), maxSide = 1600)
        Canvas(Modifier.fillMaxSize()) {
            drawCircle(
                Brush.radialGradient(
                    listOf(accent.copy(alpha = 0.28f), Color.Transparent),
                    center = Offset(size.width * 0.2f, 0f),
                    radius = size.width * 0.9f,
                ),
                radius = size.width * 0.9f,
                center = Offset(size.width * 0.2f, 0f),
            )
        }
        // The gradient ends in LumaColors.bg, so the bottom of the banner blends into the screen
        // background below it.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color(0x66000000), Color(0x330E0D12), LumaColors.bg)),
            ),
        )
    }
}

@Composable
private fun Stat(value: String, label: String, modifier: Modifier = Modifier) {
    // The value is drawn large in gold display type above a small muted label, on a rounded
    // surface tile with a border.
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(LumaColors.surface)
            .border(1.dp, LumaColors.border, RoundedCornerShape(16.dp))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = LumaColors.gold, fontFamily = LumaFonts.display, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = LumaColors.muted, fontSize = 12.sp)
    }
}

/** Меню «⋮» своего профиля: настройки и выход из аккаунта. */
@Composable
private fun ProfileMenu(
    onOpenEditProfile: () -> Unit,
    onOpenSessions: () -> Unit,
    onOpenNotifications: () -> Unit,
) {
    // The flag is local to this menu; every item resets it before running its action, so the menu
    // closes before navigation happens.
    var open by remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(LumaColors.surface)
                .border(1.dp, LumaColors.border, RoundedCornerShape(14.dp))
                .clickable(role = Role.Button, onClickLabel = "Меню") { open = true },
            contentAlignment = Alignment.Center,
        ) {
            Text("⋮", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // The dropdown is anchored to the enclosing Box, so it opens at the ⋮ button.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = LumaColors.surface,
        ) {
            MenuItem(LumaIcons.edit, "Изменить профиль") { open = false; onOpenEditProfile() }
            MenuItem(LumaIcons.shield, "Устройства и вход") { open = false; onOpenSessions() }
            MenuItem(LumaIcons.bell, "Уведомления") { open = false; onOpenNotifications() }
            // Sign-out runs on the session scope: it ends by leaving this screen, which would
            // cancel a screen-bound coroutine halfway.
            MenuItem(LumaIcons.logout, "Выйти", LumaColors.danger) {
                open = false
                // logoutSession runs on LumaSession.scope rather than a scope owned by this
                // screen.
                LumaSession.scope.launch { logoutSession() }
            }
        }
    }
}

/**
 * The icon gets the same tint as the text, so the danger-coloured item is red throughout. Its
 * content description is null because the text already labels the item.
 */
@Composable
private fun MenuItem(icon: ImageVector, text: String, color: Color = LumaColors.text, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text, color = color, fontSize = 14.sp) },
        leadingIcon = { Icon(icon, null, Modifier.size(18.dp), tint = color) },
        onClick = onClick,
    )
}
