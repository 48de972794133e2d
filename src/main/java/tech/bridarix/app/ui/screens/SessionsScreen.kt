package tech.bridarix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LoginApprovalSettingDto
import tech.bridarix.app.data.api.SessionDto
import tech.bridarix.app.data.auth.LumaAuthenticator
import tech.bridarix.app.ui.components.AuthenticatorCard
import tech.bridarix.app.ui.components.AuthenticatorUnlock
import tech.bridarix.app.ui.components.IconSquareButton
import tech.bridarix.app.ui.components.OutlineButton
import tech.bridarix.app.ui.components.rememberDeviceAuth
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LocalAccent

/** Подпись кнопки завершения сессии. */
internal val endSessionLabel: @Composable RowScope.() -> Unit = {
    Text("Завершить", color = LumaColors.danger, fontWeight = FontWeight.Bold)
}

/** Подпись кнопки отмены завершения сессии. */
internal val endSessionCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = LumaColors.muted)
}

/** Заголовок диалога ключа 2FA. */
internal val twoFactorKeyTitle: @Composable () -> Unit = {
    Text("Ключ 2FA", fontSize = 18.sp, fontFamily = LumaFonts.display)
}

/** Подсказка в поле ввода ключа 2FA. */
internal val twoFactorKeyPlaceholder: @Composable () -> Unit = {
    Text("ABCD EFGH IJKL …")
}

/** Подпись кнопки сохранения ключа 2FA. */
internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить", color = LumaColors.gold, fontWeight = FontWeight.Bold)
}

/** Подпись кнопки отмены в диалоге ключа 2FA. */
internal val twoFactorCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = LumaColors.muted)
}

/**
 * This locale is used only for month names in `fullDate`.
 */
private val RU = Locale.forLanguageTag("ru")

@Composable
fun SessionsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var load by remember { mutableStateOf<SessionsLoad>(SessionsLoad.Loading) }
    // This is a counter used only as the effect key. Its value means nothing, and every increment
    // triggers one reload.
    var reload by remember { mutableIntStateOf(0) }
    // These are ids of sessions hidden while an end-session request is in flight. The set is
    // always emptied once the request finishes.
    var removing by remember { mutableStateOf(setOf<String>()) }
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }
    var manual by remember { mutableStateOf(false) }
    val auth = rememberDeviceAuth()

    LaunchedEffect(reload) {
        // Only a first load or a retry after a failure shows the spinner. While a list is shown,
        // reloading keeps it on screen, so rows hidden through `removing` can play their exit
        // animation instead of the whole list crossfading away.
        if (load !is SessionsLoad.Ready) load = SessionsLoad.Loading
        // A failed reload replaces even a list that was already shown with the error state.
        load = when (val r = LumaSession.api.sessions()) {
            is ApiResult.Ok -> SessionsLoad.Ready(r.value)
            is ApiResult.Fail -> SessionsLoad.Failed(r.message)
        }
    }

    fun revoke(target: Confirm) {
        scope.launch {
            when (target) {
                is Confirm.One -> {
                    // The row is hidden as soon as the request starts. Both outcomes then request
                    // a fresh list and clear `removing`, so the next list decides which rows stay.
                    removing = removing + target.session.id
                    when (val r = LumaSession.api.revokeSession(target.session.id)) {
                        is ApiResult.Ok -> {
                            toast = "«${title(target.session)}» больше не в аккаунте"
                            reload++
                            removing = emptySet()
                        }
                        is ApiResult.Fail -> {
                            toast = r.message
                            reload++
                            removing = emptySet()
                        }
                    }
                }
                is Confirm.Others -> {
                    // These ids come from the list on screen. If no list is ready, nothing is
                    // hidden, but the request to end other sessions is still sent.
                    val others = (load as? SessionsLoad.Ready)?.list
                        ?.filter { !it.isCurrent }?.map { it.id }.orEmpty()
                    removing = removing + others
                    when (val r = LumaSession.api.revokeOtherSessions()) {
                        is ApiResult.Ok -> toast = "Завершено сеансов: ${r.value.revoked}"
                        is ApiResult.Fail -> toast = r.message
                    }
                    // This runs after either outcome. On failure, clearing `removing` brings the
                    // hidden rows back.
                    reload++
                    removing = emptySet()
                }
            }
        }
    }

    Box(Modifier.fillMaxSize().background(LumaColors.bg)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconSquareButton(LumaIcons.back, "Назад", onBack)
                Text(
                    "Устройства и вход",
                    Modifier.weight(1f).padding(start = 12.dp),
                    fontFamily = LumaFonts.display,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Incrementing the key restarts the `LaunchedEffect`. A load still in progress is
                // cancelled and a new one starts.
                IconSquareButton(LumaIcons.refresh, "Обновить", { reload++ })
            }

            Spacer(Modifier.height(18.dp))
            SecurityCard(
                twoFactorOn = LumaSession.twoFactorOn,
                screenLock = auth.isSecured(),
                codeHere = LumaAuthenticator.hasLuma,
            )
            Spacer(Modifier.height(12.dp))
            ApprovalCard()
            Spacer(Modifier.height(12.dp))
            AuthenticatorCard { manual = true }

            toast?.let { msg ->
                Spacer(Modifier.height(12.dp))
                Text(msg, Modifier.padding(horizontal = 4.dp), color = LumaColors.online, fontSize = 13.sp)
            }

            Spacer(Modifier.height(22.dp))
            Crossfade(load, label = "sessions") { state ->
                when (state) {
                    is SessionsLoad.Loading -> Box(
                        Modifier.fillMaxWidth().height(160.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = LumaColors.gold,
                            strokeWidth = 3.dp,
                        )
                    }
                    is SessionsLoad.Failed -> Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(state.message, color = LumaColors.muted, fontSize = 14.sp)
                        Spacer(Modifier.height(12.dp))
                        OutlineButton("Повторить", { reload++ })
                    }
                    is SessionsLoad.Ready -> Column {
                        Text(
                            "ГДЕ ВЫПОЛНЕН ВХОД · ${state.list.size}",
                            color = LumaColors.faint,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.sp,
                            modifier = Modifier.padding(start = 4.dp, bottom = 10.dp),
                        )
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            state.list.forEach { s ->
                                AnimatedVisibility(
                                    s.id !in removing,
                                    exit = fadeOut() + shrinkVertically(),
                                ) {
                                    SessionRow(s) { confirm = Confirm.One(s) }
                                }
                            }
                        }

                        // The "end all other sessions" button and its hint appear only when at
                        // least one non-current session exists.
                        if (state.list.count { !it.isCurrent } > 0) {
                            Spacer(Modifier.height(18.dp))
                            OutlineButton(
                                "Завершить все другие сеансы",
                                { confirm = Confirm.Others },
                                Modifier.fillMaxWidth(),
                                LumaColors.danger,
                                LumaColors.dangerBorder,
                            )
                            Text(
                                "Не узнаёте устройство? Завершите его и смените пароль в Luma на ПК",
                                color = LumaColors.faint,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(top = 10.dp, start = 4.dp, end = 4.dp),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The flag is set from the authenticator card and cleared only by the dialog's dismissal,
    // whether by cancel, outside tap, or a successful add.
    if (manual) ManualKeyDialog { manual = false }

    confirm?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            containerColor = LumaColors.surface,
            title = {
                Text(
                    if (c is Confirm.One) "Завершить сеанс?" else "Выйти на всех других устройствах?",
                    fontFamily = LumaFonts.display,
                    fontSize = 18.sp,
                )
            },
            text = {
                Text(
                    if (c is Confirm.One)
                        "«${title(c.session)}» выйдет из аккаунта сразу. Чтобы вернуться, " +
                            "там придётся войти заново."
                    else "Останется только этот телефон. Компьютеры и другие телефоны выйдут из " +
                            "аккаунта сразу.",
                    color = LumaColors.textSoft,
                )
            },
            confirmButton = {
                TextButton(onClick = { confirm = null; revoke(c) }) {
                    Text("Завершить")
                }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Отмена") } },
        )
    }
}

/** Сводка защиты аккаунта: сколько из трёх мер включено и что с каждой. */
@Composable
private fun SecurityCard(twoFactorOn: Boolean, screenLock: Boolean, codeHere: Boolean) {
    val accent = LocalAccent.current
    val shape = RoundedCornerShape(22.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(listOf(accent.copy(alpha = 0.18f), LumaColors.surface, LumaColors.surface)))
            .border(1.dp, LumaColors.border, shape)
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(LumaColors.gold.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LumaIcons.shield, contentDescription = null,
                    modifier = Modifier.size(22.dp), tint = LumaColors.gold)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text("Защита аккаунта", fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = LumaFonts.display)
                // Вход по QR включён всегда, поэтому к счёту прибавляется единица.
                val on = listOf(twoFactorOn, screenLock).count { it }
                // The QR login always counts as one. For example, two-factor on with no screen
                // lock gives "2 из 3".
                Text("${on + 1} из 3 включено", color = LumaColors.muted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        SecurityLine(
            icon = LumaIcons.fingerprint,
            good = true,
            title = "Вход на ПК по QR",
            text = "Сверка числа + отпечаток или код телефона",
        )
        SecurityLine(
            icon = LumaIcons.key,
            good = twoFactorOn,
            title = "Двухфакторная защита",
            text = when {
                !twoFactorOn -> "Выключена — включите в Luma на ПК и отсканируйте QR сканером Luma"
                // `codeHere` only changes the text while two-factor is on.
                codeHere -> "Включена, коды — в Luma на этом телефоне"
                else -> "Включена: при входе по паролю нужен код из аутентификатора"
            },
        )
        SecurityLine(
            icon = LumaIcons.lock,
            good = screenLock,
            title = "Блокировка экрана телефона",
            text = if (screenLock)
                "Есть: чужой человек не подтвердит вход с вашего телефона"
            else
                "Нет — поставьте PIN или отпечаток в настройках Android",
        )
    }
}

@Composable
private fun SecurityLine(icon: ImageVector, good: Boolean, title: String, text: String) {
    val color = if (good) LumaColors.online else LumaColors.warning
    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // A measure that is on shows a check mark in place of its own icon.
            Icon(
                if (good) LumaIcons.check else icon,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(15.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(text, color = if (good) LumaColors.muted else color, fontSize = 12.sp)
        }
    }
}

@Composable
private fun SessionRow(s: SessionDto, onRevoke: () -> Unit) {
    // Only "android" gets the phone icon. Any other value, including blank, gets the monitor. A
    // blank platform only dims the tint.
    val phone = s.platform == "android"
    val unknown = s.platform.isBlank()
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(if (s.isCurrent) LumaColors.gold.copy(alpha = 0.06f) else LumaColors.surface)
            .border(
                1.dp,
                if (s.isCurrent) LumaColors.gold.copy(alpha = 0.35f) else LumaColors.border,
                RoundedCornerShape(18.dp),
            )
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (s.isCurrent) LumaColors.gold.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.05f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (phone) LumaIcons.phone else LumaIcons.monitor,
                contentDescription = null,
                tint = if (s.isCurrent) LumaColors.gold
                    else if (!unknown) LumaColors.textSoft else LumaColors.faint,
                modifier = Modifier.size(22.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title(s),
                    Modifier.weight(1f, fill = false),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (s.isCurrent) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "ЭТО УСТРОЙСТВО",
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(LumaColors.gold)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = LumaColors.goldInk,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp,
                    )
                }
            }
            // For example: "Android · активность: 5 мин назад". The current session always shows
            // "сейчас", whatever its timestamp.
            Text(
                listOf(
                    platformName(s.platform),
                    "активность: ${if (s.isCurrent) "сейчас" else relTime(s.lastActiveAt)}",
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = LumaColors.muted, fontSize = 12.sp,
            )
            // A blank IP or an unparsable start time is left out. If both are missing, this line
            // is empty.
            Text(
                listOfNotNull(
                    s.ip.ifBlank { null }?.let { "IP $it" },
                    fullDate(s.startedAt)?.let { "вход $it" },
                ).joinToString(" · "),
                color = LumaColors.faint, fontSize = 11.sp,
            )
        }
        // The current session has no end button, so `onRevoke` can only be reached for other
        // sessions.
        if (!s.isCurrent) {
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(LumaColors.danger.copy(alpha = 0.1f))
                    .border(1.dp, LumaColors.dangerBorder, CircleShape)
                    .clickable(onClickLabel = "Завершить сеанс", role = Role.Button, onClick = onRevoke),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LumaIcons.logout, contentDescription = null,
                    tint = LumaColors.danger, modifier = Modifier.size(16.dp))
            }
        }
    }
}

/**
 * The device name wins. If it is blank, "Телефон" is used for android and "Неизвестное устройство"
 * for anything else.
 */
private fun title(s: SessionDto): String =
    s.deviceName.ifBlank {
        if (s.platform == "android") "Телефон" else "Неизвестное устройство"
    }

/**
 * A blank or unrecognised platform is shown as "старая версия Luma".
 */
private fun platformName(p: String) = when (p) {
    "android" -> "Android"
    "windows" -> "Windows · Luma"
    else -> "старая версия Luma"
}

/**
 * This returns null for anything that is not ISO-8601 with an offset, so callers can fall back
 * instead of throwing.
 */
private fun parse(s: String): OffsetDateTime? =
    runCatching { OffsetDateTime.parse(s) }.getOrNull()

/**
 * Thresholds, with `now` read once: under 2 minutes gives "только что". 45 minutes gives "45 мин
 * назад". 90 minutes gives "1 ч назад". 30 hours gives "вчера". 3 days gives "3 дн. назад". 7 days
 * or more gives the full date. A timestamp in the future yields negative minutes and falls into
 * "только что". An unparsable one gives "давно".
 */
private fun relTime(s: String): String {
    val d = parse(s) ?: return "давно"
    val now = OffsetDateTime.now()
    // Each `to*` call truncates toward zero. For example, 119 minutes counts as 1 hour.
    val min = Duration.between(d, now).toMinutes()
    val hr = Duration.between(d, now).toHours()
    val days = Duration.between(d, now).toDays()
    return when {
        min < 2 -> "только что"
        min < 60 -> "$min мин назад"
        hr < 24 -> "$hr ч назад"
        days < 2 -> "вчера"
        days < 7 -> "$days дн. назад"
        else -> fullDate(s) ?: "давно"
    }
}

/**
 * The date is converted to the device's time zone and formatted as day plus abbreviated Russian
 * month, without a year. It returns null when parsing fails.
 */
private fun fullDate(s: String): String? =
    parse(s)?.atZoneSameInstant(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("d MMM", RU))

@Composable
private fun ApprovalCard() {
    val scope = rememberCoroutineScope()
    var setting by remember { mutableStateOf<LoginApprovalSettingDto?>(null) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<String?>(null) }

    // The setting loads once per entry into the composition. Any failure leaves it null, which
    // keeps the card unclickable and the spinner showing until the screen is opened again.
    LaunchedEffect(Unit) {
        setting = when (val r = LumaSession.api.loginApprovalSetting()) {
            is ApiResult.Ok -> r.value
            else -> null
        }
    }

    val s = setting
    // An unknown (null) setting is treated as off.
    val enabled = s?.enabled == true

    // This sends the opposite of the state shown at this composition. `busy` disables the click
    // until the reply arrives, so a second tap cannot send the same value twice.
    fun toggle() {
        busy = true
        done = null
        scope.launch {
            when (val r = LumaSession.api.setLoginApproval(!enabled)) {
                is ApiResult.Ok -> {
                    // On success the server's reply replaces the setting, so the switch follows
                    // what was stored rather than what was requested. On failure the old setting
                    // stays.
                    setting = r.value
                    done = if (r.value.enabled) "Готово: вход будет приходить с вашего телефона"
                           else "Вход с телефона больше не спрашивается"
                }
                is ApiResult.Fail -> done = r.message
            }
            busy = false
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(if (enabled) LumaColors.online.copy(alpha = 0.06f) else LumaColors.surface)
            .border(
                1.dp,
                if (enabled) LumaColors.online.copy(alpha = 0.3f) else LumaColors.border,
                RoundedCornerShape(22.dp),
            )
            .clickable(enabled = s != null && !busy, role = Role.Switch, onClick = ::toggle)
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (enabled) LumaColors.online.copy(alpha = 0.14f)
                        else LumaColors.gold.copy(alpha = 0.14f)
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LumaIcons.phone, null,
                    tint = if (enabled) LumaColors.online else LumaColors.gold,
                    modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Подтверждать вход телефоном",
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = LumaFonts.display)
                Text(
                    if (enabled) "Включено: вход по паролю ждёт «Да, это я» здесь"
                    else "Даже с вашим паролем никто не войдёт без этого телефона",
                    color = LumaColors.muted, fontSize = 12.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The spinner covers both the first load and a toggle in flight. The switch only
            // appears when the card is clickable.
            if (s != null && !busy) {
                MiniSwitch(enabled)
            } else {
                CircularProgressIndicator(
                    Modifier.size(20.dp), color = LumaColors.gold, strokeWidth = 2.dp)
            }
        }

        // This hint shows only while approval is off and the server reports that this phone cannot
        // approve.
        if (s != null && !s.canApprove && !enabled) {
            Text(
                "Сначала включите уведомления (профиль → ⋮ → «Уведомления») — иначе запрос не придёт",
                color = LumaColors.warning, fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        if (enabled) {
            Text(
                "Нет телефона под рукой? На ПК можно войти кодом 2FA, а если её нет — " +
                    "через код восстановления",
                color = LumaColors.faint, fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        done?.let {
            // The message colour follows the current state, not whether the last request
            // succeeded.
            Text(it, color = if (enabled) LumaColors.online else LumaColors.warning, fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
private fun MiniSwitch(on: Boolean) {
    val track by animateColorAsState(
        if (on) LumaColors.online else Color.White.copy(alpha = 0.1f), label = "track")
    // The track is 44dp wide and the knob 20dp. When off, the knob sits 2dp from the left. When
    // on, its 20dp offset leaves 4dp on the right. The 3dp top padding centres it in the 26dp
    // track, since 26 − 20 = 6, split 3 and 3.
    val knob by animateDpAsState(if (on) 20.dp else 2.dp, label = "knob")
    Box(Modifier.size(width = 44.dp, height = 26.dp).clip(CircleShape).background(track)) {
        Box(
            Modifier
                .padding(top = 3.dp)
                .offset(x = knob)
                .size(20.dp)
                .clip(CircleShape)
                .background(if (on) LumaColors.goldInk else LumaColors.muted),
        )
    }
}

@Composable
private fun ManualKeyDialog(onDismiss: () -> Unit) {
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val me = LumaSession.me
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = LumaColors.surface,
        title = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                Box(
                    Modifier.size(46.dp).clip(RoundedCornerShape(14.dp))
                        .background(LumaColors.gold.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(LumaIcons.qr, null, tint = LumaColors.gold, modifier = Modifier.size(22.dp)) }
                Spacer(Modifier.height(10.dp))
                Text("Введите ключ вручную", fontFamily = LumaFonts.display, fontSize = 18.sp)
            }
        },
        text = {
            Column {
                Text("Скопируйте ключ из Luma на ПК — он под QR в окне включения защиты",
                    color = LumaColors.textSoft, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it.uppercase(); error = null },
                    singleLine = true,
                    textStyle = TextStyle(color = LumaColors.text, fontFamily = FontFamily.Monospace),
                    placeholder = { Text("Ключ") },
                    isError = error != null,
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = LumaColors.gold,
                        focusedBorderColor = LumaColors.gold,
                        unfocusedBorderColor = LumaColors.borderStrong,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = LumaColors.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val entry = LumaAuthenticator.manual("Luma", me?.username.orEmpty(), input)
                if (entry == null) {
                    error = "Ключ не подходит: латиница A–Z и цифры 2–7, обычно 32 символа"
                } else {
                    // The entry is stored first, then the authenticator is unlocked and the dialog
                    // closed. Nothing here stops the same key from being added twice.
                    LumaAuthenticator.add(entry)
                    AuthenticatorUnlock.open()
                    onDismiss()
                }
            }) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
