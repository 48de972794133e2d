/*
 * Builds the home screen as one vertically scrolling column inside pull-to-refresh, reading all of
 * its data from the shared LumaSession object: profile, library, sparks, friends in game and wall
 * entries. A hero area stacks the header, quick stats, an optional error card and the sparks card
 * over a faded banner backdrop. Below it come the friends-playing row, the recent games shelf, the
 * remote teaser and the wall preview. Navigation goes out only through the callback lambdas that
 * HomeScreen passes down, and the only actions that change data are LumaSession.refresh() and
 * LumaSession.claimDaily(). Sections without data either render nothing (no library, empty shelf,
 * empty wall) or show a placeholder card (no friends in game).
 */
package tech.bridarix.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import tech.bridarix.app.data.FriendNow
import tech.bridarix.app.data.LibraryRepository
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.refresh
import tech.bridarix.app.data.api.SparksState
import tech.bridarix.app.data.catalog.CosmeticSets
import tech.bridarix.app.data.catalog.ProfileLevel
import tech.bridarix.app.ui.components.FramedAvatar
import tech.bridarix.app.ui.components.IconSquareButton
import tech.bridarix.app.ui.components.LevelPill
import tech.bridarix.app.ui.components.LumaCard
import tech.bridarix.app.ui.components.RemoteImage
import tech.bridarix.app.ui.components.SectionHeader
import tech.bridarix.app.ui.components.StyledNick
import tech.bridarix.app.ui.components.frameOverflow
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LocalAccent
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/**
 * Entry composable of the home screen; every navigation target is a caller-supplied lambda, and
 * onOpenGames defaults to a no-op so callers without a games screen can omit it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenRemote: () -> Unit,
    onOpenScanner: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onOpenGames: () -> Unit = {},
) {
    // The refresh spinner follows LumaSession.loading rather than local state, and the pull
    // gesture calls the same LumaSession.refresh() as the retry link in ErrorCard.
    PullToRefreshBox(
        isRefreshing = LumaSession.loading,
        onRefresh = { LumaSession.refresh() },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Because padding comes after verticalScroll, the 120dp is added inside the scrolled
        // content as empty space at its end, not as a fixed margin around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // Hero: баннер с плавным уходом в фон, поверх — хедер.
            Box {
                // Drawn first in the Box so the header column paints on top of it; the backdrop's
                // fixed 330dp height sets the hero's height unless the header column is taller.
                HeroBackdrop()
                // statusBarsPadding is applied only to this column, so the backdrop starts at the
                // top of the Box while the header text is pushed below the status bar inset.
                Column(
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(start = 20.dp, top = 16.dp, end = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    Header(onOpenScanner = onOpenScanner, onOpenProfile = onOpenProfile)
                    QuickStats()
                    // The error card appears only while LumaSession.error is non-null, between the
                    // stats chips and the sparks card.
                    LumaSession.error?.let { ErrorCard(it) }
                    SparksCard()
                }
            }
            // Passed no action, so this section header shows only its title.
            Section(title = "Друзья играют") {
                FriendsPlaying(LumaSession.friendsPlaying, onOpenUser = onOpenUser)
            }
            // ContinuePlaying wraps itself in a Section and renders nothing when there is no
            // library or no games.
            ContinuePlaying(onOpenGames = onOpenGames)
            Column(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // These two get their 20dp side padding from this column, unlike Section content,
                // which pads inside each row's own scroll.
                RemoteTeaser(onOpenRemote = onOpenRemote)
                WallPreview(onOpenProfile = onOpenProfile, onOpenUser = onOpenUser)
            }
        }
    }
}

/** Секция главной: заголовок с боковыми отступами + контент под ним. */
@Composable
private fun Section(title: String, action: String? = null, onAction: () -> Unit = {}, content: @Composable () -> Unit) {
    // Only the header is padded; the content is left unpadded so horizontally scrolling rows can
    // span the full width and apply their 20dp padding inside the scroll.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(modifier = Modifier.padding(horizontal = 20.dp)) {
            SectionHeader(title = title, actionLabel = action, onAction = onAction)
        }
        content()
    }
}

/** Верхняя зона на всю ширину, а не карточка: баннер профиля (или его кастомный
 *  набор) плавно растворяется в фон, чтобы хедер парил поверх, а не сидел на плашке. */
@Composable
private fun HeroBackdrop() {
    // Reads the profile directly from LumaSession, so the banner changes whenever the session's
    // profile changes.
    val me = LumaSession.me
    val accent = LocalAccent.current
    // A cosmetic set's banner wins over the profile's own banner; if the set is missing or has no
    // bannerUrl, the profile's bannerUrl is resolved through api.media instead.
    val set = CosmeticSets.get(me?.bannerSetId)
    val bannerUrl = set?.bannerUrl ?: LumaSession.api.media(me?.bannerUrl)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(330.dp),
    ) {
        // With no URL at all, only the gradient glows and the fade are drawn.
        if (bannerUrl != null) {
            // The image is dimmed to 55% opacity so the glows and the header stay readable on top
            // of it.
            RemoteImage(
                url = bannerUrl,
                modifier = Modifier.fillMaxSize().alpha(0.55f),
                maxSide = 1600,
            )
        }
        // Each glow uses the same center and radius for its brush and its circle, so the gradient
        // reaches transparent exactly at the circle's edge; on a 400px-wide canvas the accent glow
        // is centered at (60, 0) with radius 360.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = 0.30f), Color.Transparent),
                    center = Offset(size.width * 0.15f, 0f),
                    radius = size.width * 0.9f,
                ),
                center = Offset(size.width * 0.15f, 0f),
                radius = size.width * 0.9f,
            )
            // The second, fainter gold glow sits on the right edge, 35% of the way down, with a
            // radius of 0.7 of the width.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(LumaColors.gold.copy(alpha = 0.12f), Color.Transparent),
                    center = Offset(size.width, size.height * 0.35f),
                    radius = size.width * 0.7f,
                ),
                center = Offset(size.width, size.height * 0.35f),
                radius = size.width * 0.7f,
            )
        }
        // Плавный уход в фон, чтобы не было резкой границы.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0x66000000),
                            Color(0x330E0D12),
                            LumaColors.bg,
                        ),
                    ),
                ),
        )
    }
}

/** Чипсы с ключевыми цифрами профиля: уровень, часы, число игр, искры.
 *  Строка прокручивается по горизонтали. */
@Composable
private fun QuickStats() {
    // Without a loaded library no chips render at all, even if sparks are already loaded.
    val library = LumaSession.myLibrary ?: return
    // The level is derived only from total library hours.
    val level = ProfileLevel.fromHours(library.hours)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LevelPill(level)
        // Shows the tier's name as-is, tinted with the tier's light color.
        StatChip(level.tier.name, level.tier.light)
        // Hours are rounded to the nearest whole number before formatting, so 1234.6 becomes 1235.
        StatChip("${formatThousands(library.hours.roundToInt())} ч", LumaColors.text)
        StatChip("${library.games.size} игр", LumaColors.text)
        // The sparks chip is added only once sparks have loaded.
        LumaSession.sparks?.let { StatChip("${formatThousands(it.balance)} искр", LumaColors.gold) }
    }
}

/**
 * Clip comes before background so the fill follows the rounded corners, and the border uses the
 * same shape; maxLines = 1 keeps each chip on a single line inside the scrolling row.
 */
@Composable
private fun StatChip(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0x99121117))
            .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/** Шапка: аватар с рамкой, приветствие, ник со стилем, QR-сканер. */
@Composable
private fun Header(onOpenScanner: () -> Unit, onOpenProfile: () -> Unit) {
    // The profile may still be null here; the avatar then uses the accent fallback and the
    // nickname shows an ellipsis.
    val me = LumaSession.me
    val accent = LocalAccent.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Side padding is frameOverflow for this frame at 50dp minus 12dp, clamped at zero; if
        // frameOverflow returns 20dp, each side gets 8dp, and any value of 12dp or less gives
        // none. Padding comes before clickable, so the padded area is not part of the tap target.
        FramedAvatar(
            avatarUrl = me?.avatarUrl,
            frameId = me?.avatarFrameId,
            name = me?.nickname,
            size = 50.dp,
            fallback = accent,
            modifier = Modifier.padding(horizontal = ((frameOverflow(me?.avatarFrameId, 50.dp) - 12.dp)).coerceAtLeast(0.dp))
                .clickable(role = Role.Button, onClickLabel = "Открыть профиль", onClick = onOpenProfile),
        )
        // weight(1f) gives the text all the remaining width and pushes the QR button to the row's
        // end.
        Column(
            modifier = Modifier.weight(1f).padding(start = 14.dp),
        ) {
            // The greeting is computed from the device clock each time this recomposes; nothing
            // schedules an update when the hour changes.
            Text(greeting(), color = LumaColors.muted, fontSize = 13.sp)
            StyledNick(
                text = me?.nickname ?: "…",
                styleId = me?.nickStyle,
                badgeId = me?.badgeId,
                fontSize = 19.sp,
                plainColor = LumaColors.gold,
            )
        }
        // The scanner button only calls the supplied callback.
        IconSquareButton(
            icon = LumaIcons.qr,
            contentDescription = "Сканировать QR",
            onClick = onOpenScanner,
            background = LumaColors.gold,
        )
    }
}

/**
 * The retry link calls the same LumaSession.refresh() as pull-to-refresh; the card itself does not
 * clear the message.
 */
@Composable
private fun ErrorCard(message: String) {
    LumaCard(cornerRadius = 18.dp, contentPadding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Decorative icon with no content description.
            Icon(LumaIcons.warning, null, Modifier.size(18.dp), LumaColors.warning)
            Text(
                text = message,
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                color = LumaColors.textSoft,
                fontSize = 13.sp,
            )
            // Clip comes before clickable so the press indication stays within the rounded shape.
            Text(
                "Повторить",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = { LumaSession.refresh() })
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = LumaColors.gold,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

// ─── Искры и стрик ───────────────────────────────────────────────────────────

/** Карточка искр: баланс, кнопка ежедневного бонуса, серия из 7 сегментов
 *  (серый → золото с анимацией) и прогресс недели и игры за сегодня. */
@Composable
private fun SparksCard() {
    // busy and error are local remembered state, not part of LumaSession, so they reset whenever
    // this card leaves composition.
    val scope = rememberCoroutineScope()
    val sparks = LumaSession.sparks
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF221E14),
                        LumaColors.surface,
                        LumaColors.surface,
                    ),
                ),
            )
            .border(1.dp, LumaColors.gold.copy(alpha = 0.22f), shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)).background(LumaColors.goldDim),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LumaIcons.sparkle, null, Modifier.size(26.dp), LumaColors.gold)
            }
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 14.dp),
            ) {
                Text("ИСКРЫ", color = LumaColors.muted, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.5.sp)
                Text(
                    text = sparks?.let { formatThousands(it.balance) } ?: "…",
                    color = LumaColors.gold,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = LumaFonts.display,
                )
            }
            // The click first marks the button busy and clears the old error, then claims in the
            // screen's coroutine scope. A failure's message becomes the error text, and busy is
            // cleared on success and failure alike.
            ClaimButton(
                sparks = sparks,
                busy = busy,
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // runCatching turns any exception from claimDaily into a failure result
                        // instead of letting it reach the coroutine.
                        runCatching { LumaSession.claimDaily() }
                            .onFailure { error = it.message }
                        busy = false
                    }
                },
            )
        }

        // Before sparks load, streak is 0, so all seven segments stay grey.
        val streak = sparks?.streak ?: 0
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Segment i is gold when i ≤ streak, so a streak of 3 lights segments 1–3 and any
                // streak of 7 or more lights all of them. The loop always runs exactly 7 times,
                // which keeps the number of animateColorAsState calls the same on every
                // recomposition.
                for (i in 1 .. 7) {
                    val color by animateColorAsState(
                        if (i <= streak) LumaColors.gold else LumaColors.streakOff,
                        label = "streak$i",
                    )
                    Box(modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(color))
                }
            }
            // An error from the last claim takes priority over the streak text; otherwise a
            // loading label shows until sparks arrive.
            val streakLabel = error
                ?: if (sparks == null) "Загружаем…" else "Серия $streak дн. · завтра +${sparks.nextDaily}"
            Text(
                text = streakLabel,
                color = if (error != null) LumaColors.warning else LumaColors.muted,
                fontSize = 12.sp,
            )
        }

        // Прогресс недельного бонуса и искр за игру сегодня.
        if (sparks != null) {
            // This row exists only when sparks are loaded, so sparks is non-null inside it.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The ratio is guarded against a zero target, which gives 0 instead of a division
                // by zero; 3 of 5 days gives 0.6.
                MiniProgress(
                    title = "Неделя",
                    value = "${sparks.weekDays}/${sparks.weekNeed}",
                    ratio = if (sparks.weekNeed > 0) sparks.weekDays.toFloat() / sparks.weekNeed else 0f,
                    hint = if (sparks.weeklyClaimed) "бонус получен" else "+${sparks.weeklyAmount} за ${sparks.weekNeed} дн.",
                    modifier = Modifier.weight(1f),
                )
                // Same guard for the daily play cap; for example, 12 of 20 gives 0.6.
                MiniProgress(
                    title = "За игру сегодня",
                    value = "${sparks.playToday}/${sparks.playCap}",
                    ratio = if (sparks.playCap > 0) sparks.playToday.toFloat() / sparks.playCap else 0f,
                    hint = "искры за время в играх",
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** Кнопка ежедневного бонуса: «Забрать +N», пока не забрано сегодня,
 *  потом «Забрано» (неактивна). */
@Composable
private fun ClaimButton(
    sparks: SparksState?,
    busy: Boolean,
    onClick: () -> Unit,
) {
    // Missing sparks count as already claimed, so the button shows its dim background until data
    // loads.
    val claimed = sparks?.dailyClaimed ?: true
    // The button is clickable only when sparks exist, today's bonus is unclaimed and no claim is
    // in progress, which stops double taps during a request.
    Box(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (claimed) LumaColors.goldDim else LumaColors.gold)
            .clickable(enabled = sparks != null && !claimed && !busy, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The branch order matters: the spinner shows while busy, then the loading ellipsis, then
        // the claimed label, and only otherwise the claim label with the next daily amount.
        when {
            busy -> CircularProgressIndicator(Modifier.size(18.dp), color = LumaColors.goldInk, strokeWidth = 2.dp)
            sparks == null -> Text("…", color = LumaColors.gold, fontWeight = FontWeight.Medium)
            claimed -> Text("Забрано", color = LumaColors.gold, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            else -> Text("Забрать +${sparks.nextDaily}", color = LumaColors.goldInk, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** Компактный прогресс-бар карточки искр: подпись, число, полоса, подсказка. */
@Composable
private fun MiniProgress(
    title: String,
    value: String,
    ratio: Float,
    hint: String,
    modifier: Modifier = Modifier,
) {
    // The ratio is clamped to 0..1 before animating, so a value like 7/5 fills the bar completely
    // and never overflows it.
    val fraction by animateFloatAsState(targetValue = ratio.coerceIn(0f, 1f), label = "mini")
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(LumaColors.bg.copy(alpha = 0.6f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), color = LumaColors.textSoft, fontSize = 12.sp, maxLines = 1)
            Text(value, color = LumaColors.gold, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        // The track clips its child, so the gold fill inherits the rounded ends.
        Box(modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(LumaColors.streakOff)) {
            // The fill's width is the animated fraction of the track width; for example, 0.6 fills
            // 60% of the track.
            Box(modifier = Modifier.fillMaxWidth(fraction).fillMaxHeight().background(LumaColors.gold))
        }
        Text(hint, color = LumaColors.faint, fontSize = 11.sp, maxLines = 1)
    }
}

// ─── Друзья играют сейчас ────────────────────────────────────────────────────

/** Друзья, играющие прямо сейчас. По тапу открывается профиль друга. */
@Composable
private fun FriendsPlaying(friends: List<FriendNow>, onOpenUser: (Int) -> Unit) {
    // An empty list shows an explanatory card instead of an empty row, then returns early.
    if (friends.isEmpty()) {
        Box(modifier = Modifier.padding(horizontal = 20.dp)) {
            LumaCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 18.dp, contentPadding = 16.dp) {
                Text(
                    text = "Сейчас с этого аккаунта никто не в игре. «Недавние игры» ниже покажут последнее, во что вы заходили.",
                    color = LumaColors.muted,
                    fontSize = 13.sp,
                )
            }
        }
        return
    }
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each card opens the profile of the user whose id is in that FriendNow entry.
        friends.forEach { friend -> FriendPlayingCard(friend) { onOpenUser(friend.id) } }
    }
}

@Composable
private fun FriendPlayingCard(now: FriendNow, onClick: () -> Unit) {
    // The avatar URL comes from the matching LumaSession.friends entry by id; when there is no
    // match, dto is null and the avatar falls back to now.avatarColor.
    val dto = LumaSession.friends.firstOrNull { it.id == now.id }
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = Modifier
            .size(width = 200.dp, height = 118.dp)
            .clip(shape)
            .background(LumaColors.surface)
            .border(1.dp, LumaColors.online.copy(alpha = 0.25f), shape)
            .clickable(role = Role.Button, onClick = onClick),
    ) {
        // Приглушённая обложка игры — «вот во что он играет», а не пустая плашка.
        now.steamAppId?.let {
            // A game cover is drawn only when a Steam app id is present;
            // LibraryRepository.steamHeader builds its URL.
            RemoteImage(
                url = LibraryRepository.steamHeader(it),
                modifier = Modifier.fillMaxSize(),
                maxSide = 480,
            )
        }
        // Затемняющий градиент — контент и текст читаемы поверх обложки.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color(0x660E0D12), Color(0xF20E0D12))),
            ),
        )
        // Arrangement.Bottom pins the avatar and text to the bottom of the fixed 118dp card, over
        // the darker end of the gradient.
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.Bottom,
        ) {
            // A 40dp box with a 2dp online-colored ring, padded by 3dp so the 34dp avatar fits
            // exactly inside: 34 + 3 × 2 = 40.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .border(2.dp, LumaColors.online, CircleShape)
                    .padding(3.dp),
            ) {
                // No frame and no animation for this small avatar.
                FramedAvatar(
                    avatarUrl = dto?.avatarUrl,
                    frameId = null,
                    name = now.nickname,
                    size = 34.dp,
                    fallback = now.avatarColor,
                    animated = false,
                )
            }
            Column {
                Text(now.nickname, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(LumaColors.online))
                    // Whole minutes since the session started, using integer division; 150,000 ms
                    // gives 2. A null start time gives null.
                    val minutes = now.sinceMillis?.let { ((System.currentTimeMillis() - it) / 60_000).toInt() }
                    // The duration suffix is added only for one minute or more, so a fresh or
                    // future start time shows just the game name.
                    val session = if (minutes != null && minutes >= 1) " · ${formatMinutes(minutes)}" else ""
                    Text(
                        text = "${now.game}$session",
                        modifier = Modifier.padding(start = 6.dp),
                        color = LumaColors.online,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// ─── Недавние игры ───────────────────────────────────────────────────────────

/** Недавние игры: сначала по дате последнего запуска; если дат нет —
 *  топ по часам. Не больше 10. */
@Composable
private fun ContinuePlaying(onOpenGames: () -> Unit) {
    // No library, no section.
    val library = LumaSession.myLibrary ?: return
    val all = library.games
    // Only games with a last-played time, newest first; undated games are left out whenever at
    // least one game has a date.
    val recent = all.filter { it.lastPlayedMillis != null }.sortedByDescending { it.lastPlayedMillis }
    // Only when no game has a date does the shelf fall back to most hours first; either way it is
    // capped at 10. With 3 dated games out of 50, the shelf shows just those 3.
    val shelf = recent.ifEmpty { all.sortedByDescending { it.hours } }.take(10)
    // An empty library hides the whole section, header included.
    if (shelf.isEmpty()) return
    Section(title = "Недавние игры", action = "Все", onAction = onOpenGames) {
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each subtitle shows the hours, plus a relative date when the game has one.
            shelf.forEach { game ->
                GameCover(
                    game = game,
                    modifier = Modifier.width(220.dp),
                    subtitle = buildString {
                        append(formatHours(game.hours))
                        append(" ч")
                        game.lastPlayedMillis?.let {
                            append(" · ")
                            append(agoText(it))
                        }
                    },
                )
            }
        }
    }
}

/**
 * Turns elapsed time into whole days by integer division of milliseconds by 86,400,000, then picks
 * the coarsest label; 10 days gives "1 нед. назад", 45 days gives "1 мес. назад", 400 days gives
 * "давно".
 */
fun agoText(millis: Long): String {
    val days = ((System.currentTimeMillis() - millis) / 86_400_000).toInt()
    return when {
        // Less than a full day, or a timestamp in the future, counts as today.
        days <= 0 -> "сегодня"
        days == 1 -> "вчера"
        days < 7 -> "$days дн. назад"
        // Weeks are rounded down, so 13 days still reads as 1 week.
        days < 30 -> "${days / 7} нед. назад"
        // Months are counted as 30-day blocks; for example, 59 days gives 1 month.
        days < 365 -> "${days / 30} мес. назад"
        else -> "давно"
    }
}

// ─── Удалённый доступ (тизер) ────────────────────────────────────────────────

@Composable
private fun RemoteTeaser(onOpenRemote: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    // The whole row is one tap target that opens the remote screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(LumaColors.surface)
            .border(1.dp, LumaColors.border, shape)
            .clickable(role = Role.Button, onClick = onOpenRemote)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon tile; the icon has no content description.
        Box(
            modifier = Modifier.size(46.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF2A1B1E)),
            contentAlignment = Alignment.Center,
        ) { Icon(LumaIcons.monitor, contentDescription = null, Modifier.size(22.dp), tint = Color(0xFFF4A3A3)) }
        Column(modifier = Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Пульт для ПК", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(
                    text = "НОВОЕ",
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(LumaColors.gold)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = LumaColors.goldInk,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.sp,
                )
            }
            Text("Запуск игр, громкость, музыка и питание ПК", color = LumaColors.muted, fontSize = 12.sp)
        }
        // The back icon is rotated 180° so it points the other way, toward the remote screen.
        Icon(LumaIcons.back, contentDescription = null, Modifier.size(18.dp).rotate(180f), tint = LumaColors.muted)
    }
}

@Composable
private fun WallPreview(onOpenProfile: () -> Unit, onOpenUser: (Int) -> Unit) {
    // Every wall entry is rendered, with no limit here; an empty wall hides the section entirely.
    val entries = LumaSession.myWall
    if (entries.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The wall section pads itself only through the caller's column; the header's action opens
        // the profile.
        SectionHeader(title = "На вашей стене", actionLabel = "Профиль", onAction = onOpenProfile)
        entries.forEach { entry ->
            LumaCard(cornerRadius = 18.dp, contentPadding = 14.dp, spacing = 8.dp) {
                // Only the author row is clickable and opens the author's profile; the post text
                // below it is not.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(role = Role.Button, onClick = { onOpenUser(entry.authorUserId) }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When the author has no avatar image, the fallback color comes from
                    // LumaSession.avatarColorFor(authorUserId).
                    FramedAvatar(
                        avatarUrl = entry.authorAvatarUrl,
                        frameId = entry.authorFrameId,
                        name = entry.authorNickname,
                        size = 32.dp,
                        fallback = LumaSession.avatarColorFor(entry.authorUserId),
                        animated = false,
                    )
                    StyledNick(
                        text = entry.authorNickname,
                        styleId = entry.authorNickStyle,
                        badgeId = null,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(start = 10.dp),
                        animated = false,
                        fontFamily = LumaFonts.body,
                    )
                }
                // Long posts are cut to three lines.
                Text(entry.text, color = LumaColors.textSoft, fontSize = 14.sp, maxLines = 3)
            }
        }
    }
}

/**
 * Hour ranges: 5–11 morning, 12–17 day, 18–22 evening; 23 and 0–4 fall into the night branch.
 */
private fun greeting(): String = when (LocalTime.now().hour) {
    in 5..11 -> "Доброе утро"
    in 12..17 -> "Добрый день"
    in 18..22 -> "Добрый вечер"
    else -> "Доброй ночи"
}

/**
 * Under an hour shows minutes only; otherwise hours plus the remaining minutes, so 135 gives "2 ч
 * 15 мин".
 */
private fun formatMinutes(minutes: Int): String =
    if (minutes < 60) "$minutes мин" else "${minutes / 60} ч ${minutes % 60} мин"

/**
 * Drops leftover seconds and omits hours when zero; 3725 gives "1 ч 2 мин", and 59 gives "0 мин".
 */
internal fun formatSession(seconds: Int): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    return if (h > 0) "$h ч $m мин" else "$m мин"
}

/**
 * Formats H:MM:SS with unpadded hours that never wrap at 24; 3725 gives "1:02:05" (1 hour, 125 s
 * left, 2 minutes, 5 seconds).
 */
internal fun formatClock(seconds: Int): String =
    "${seconds / 3600}:${(seconds % 3600 / 60).toString().padStart(2, '0')}:${(seconds % 60).toString().padStart(2, '0')}"
