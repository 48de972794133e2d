/*
 * Builds the notification settings screen: delivery status with test and reconnect actions, a
 * delivery mode switch, background-running help, and per-event switches. NotificationsScreen owns
 * the state and passes values and callbacks down to the private composables below it. The set of
 * disabled event types is loaded from the server once, changed locally, and saved back as a whole.
 * On each ON_RESUME, resumeTick is bumped, which rereads the permission and battery status and
 * runs PushManager.sync. The helpers at the end open system settings screens, and each one falls
 * back to the app details screen when an intent cannot be started.
 */
package tech.bridarix.app.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.push.PushChannel
import tech.bridarix.app.push.PushManager
import tech.bridarix.app.push.PushMode
import tech.bridarix.app.push.PushNotifier
import tech.bridarix.app.ui.components.GoldButton
import tech.bridarix.app.ui.components.IconSquareButton
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LocalAccent
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts
import kotlinx.coroutines.launch

/**
 * Экран «Уведомления»: статус доставки пушей, выбор способа доставки,
 * помощь с работой в фоне и выбор событий, о которых присылать уведомления.
 */
@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Типы событий, которые сервер не присылает; null — пока не загружено.
    var off by remember { mutableStateOf<Set<String>?>(null) }
    var syncing by remember { mutableStateOf(false) }
    // The state object itself is kept, not just a delegate, so runNotificationsPushTest can write
    // its result text here while testText reads the same value.
    val testTextState = remember { mutableStateOf<String?>(null) }
    var testText by testTextState

    // После возврата на экран (например, из настроек) статус перепроверяется.
    var resumeTick by remember { mutableIntStateOf(0) }
    // The observer is added and removed with the lifecycle instance as key, so a new lifecycle
    // owner gets a fresh observer and the old one is detached in onDispose.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) resumeTick++
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // Both checks are keyed on resumeTick, so they are read again only after a resume, for example
    // when the user returns from the notification or battery settings opened by the buttons below.
    val canNotify = remember(resumeTick) { PushNotifier.canNotify(context) }
    val batteryFree = remember(resumeTick) { isIgnoringBattery(context) }

    // Runs once per entry into composition. An Ok result with a null value or a null off list also
    // gives an empty set, meaning every switch is shown as on.
    LaunchedEffect(Unit) {
        off = when (val r = LumaSession.api.pushSettings()) {
            is ApiResult.Ok -> r.value?.off?.toSet().orEmpty()
            // Если настройки не получены — считаем, что всё включено.
            else -> emptySet()
        }
    }

    // The guard skips the initial value 0, so sync runs only after at least one ON_RESUME has
    // bumped the counter.
    LaunchedEffect(resumeTick) {
        if (resumeTick > 0) PushManager.sync()
    }

    // Used by the reconnect button and the mode picker. While a sync is in flight, further calls
    // return at once, so two syncs never overlap from this screen, and the status card shows a
    // spinner until syncing is cleared.
    fun resync() {
        if (syncing) return
        syncing = true
        scope.launch {
            PushManager.sync()
            syncing = false
        }
    }

    // Returns early while the settings are still loading. For example, with cur = {"wall"},
    // toggle("wall") gives next = {} and the wall switch turns on; toggle("fun") gives {"wall",
    // "fun"}.
    fun toggle(type: String) {
        val cur = off ?: return
        val next = if (type in cur) cur - type else cur + type
        // The local state changes before the request, so the switch moves at once; a failed save
        // puts it back. The request sends the whole set, not a single change.
        off = next
        // The rollback happens only if off still equals next. If the user toggled again before
        // this request failed, the newer state is kept instead of being reset to an old snapshot.
        scope.launch { if (LumaSession.api.savePushSettings(next.toList()) is ApiResult.Fail && off == next) off = cur }
    }

    Box(Modifier.fillMaxSize().background(LumaColors.bg)) {
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconSquareButton(LumaIcons.back, "Назад", onBack)
                Text(
                    "Уведомления",
                    fontFamily = LumaFonts.display, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }

            Spacer(Modifier.height(18.dp))

            // The status card gets the permission flag read on resume, and the channel and detail
            // read from PushManager during this composition.
            StatusCard(
                allowed = canNotify,
                channel = PushManager.channel,
                detail = PushManager.detail,
                syncing = syncing,
                onAllow = { openAppNotificationSettings(context) },
                onTest = {
                    testText = null
                    scope.launch { runNotificationsPushTest(testTextState) }
                },
                onResync = ::resync,
            )

            // Shown only when a test has produced text; null hides the line entirely.
            testText?.let {
                Text(
                    it,
                    color = LumaColors.muted, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                )
            }

            Spacer(Modifier.height(22.dp))
            SectionLabel("КАК ДОСТАВЛЯТЬ")

            // A new mode is stored in PushManager first and then resync runs, so the sync works
            // with the chosen mode. If a sync is already running, resync returns without starting
            // another one.
            ModePicker(
                mode = PushManager.mode,
                onChange = {
                    PushManager.mode = it
                    resync()
                },
            )
            // The when lists all three PushMode values shown in the picker and needs no else
            // branch, so a new mode value would have to be added here too.
            Text(
                when (PushManager.mode) {
                    PushMode.Auto -> "Через Google, если он есть на телефоне. Нет — своё соединение Luma"
                    PushMode.Google -> "Только через Google. На телефонах без сервисов Google уведомлений не будет"
                    PushMode.Link -> "Своё соединение: работает везде, но висит тихий значок и нужно разрешить работу в фоне"
                },
                color = LumaColors.faint, fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
            )

            // Помощь с работой в фоне — только для своего соединения и на Xiaomi.
            val needsBackground = PushManager.channel == PushChannel.Link || PushManager.isXiaomi
            // The block appears when the current channel is Link or when PushManager.isXiaomi is
            // true, even if delivery runs through Google.
            if (needsBackground) {
                Spacer(Modifier.height(22.dp))
                SectionLabel(
                    if (PushManager.isXiaomi) "ЧТОБЫ XIAOMI НЕ ГЛУШИЛ LUMA" else "РАБОТА В ФОНЕ"
                )
                BackgroundHelp(batteryFree, PushManager.isXiaomi)
            }

            Spacer(Modifier.height(22.dp))
            SectionLabel("ЧТО ПРИСЫЛАТЬ")

            // Copying the delegated var into a local val lets the null check smart-cast it, so the
            // list below uses one consistent non-null set.
            val cur = off
            if (cur == null) {
                Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        Modifier.size(26.dp),
                        color = LumaColors.gold,
                        strokeWidth = 3.dp,
                    )
                }
            } else {
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(LumaColors.surface)
                        .border(1.dp, LumaColors.border, RoundedCornerShape(20.dp))
                ) {
                    // This row is fixed as on and locked. Its event type is not in Kinds, so it
                    // can never be added to the off set sent to the server.
                    ToggleRow(
                        icon = LumaIcons.shield,
                        title = "Новые входы в аккаунт",
                        text = "Всегда включено — это безопасность",
                        on = true,
                        locked = true,
                        onToggle = {},
                    )
                    // A switch is on when its type is absent from the disabled set, so an empty
                    // set from a failed load shows every row as on.
                    for (k in Kinds) {
                        Divider()
                        ToggleRow(
                            icon = k.icon,
                            title = k.title,
                            text = k.text,
                            on = k.type !in cur,
                            onToggle = { toggle(k.type) },
                        )
                    }
                }
            }

            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * The first string of each entry is the event type stored in the off set and sent to the server.
 * The rest are the row title, subtitle and icon.
 */
private val Kinds = listOf(
    PushKind("friend_request", "Заявки в друзья", "Кто-то хочет дружить", LumaIcons.friends),
    PushKind("friend_accept", "Новые друзья", "Заявку приняли", LumaIcons.check),
    PushKind("wall", "Записи на стене", "Кто-то написал вам в профиль", LumaIcons.edit),
    PushKind("friend_playing", "Друзья в игре", "Друг запустил игру (тихо, не чаще раза в 3 часа)", LumaIcons.gamepad),
    PushKind("sparks", "Ежедневные искры", "Вечером, если награда ещё не забрана", LumaIcons.sparkle),
    PushKind("fun", "Подколы от Luma", "Если пропали на несколько дней 😏", LumaIcons.city),
)

/**
 * Shows one of four states. Permission comes first, so a denied permission hides the channel
 * status and replaces the test and reconnect buttons with a single allow button.
 */
@Composable
private fun StatusCard(
    allowed: Boolean,
    channel: PushChannel,
    detail: String,
    syncing: Boolean,
    onAllow: () -> Unit,
    onTest: () -> Unit,
    onResync: () -> Unit,
) {
    val accent = LocalAccent.current
    // Any channel value other than Google or Link, such as not yet connected, falls into the
    // warning branch.
    val (text, tone, icon) = when {
        !allowed -> Triple("Уведомления запрещены", LumaColors.danger, LumaIcons.bell)
        channel == PushChannel.Google -> Triple("Работают через Google", LumaColors.online, LumaIcons.check)
        channel == PushChannel.Link -> Triple("Работают через соединение Luma", LumaColors.online, LumaIcons.check)
        else -> Triple("Пока не подключены", LumaColors.warning, LumaIcons.warning)
    }

    val shape = RoundedCornerShape(22.dp)
    Column(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(tone.copy(alpha = 0.14f), accent.copy(alpha = 0.06f), LumaColors.surface)
                )
            )
            .border(1.dp, tone.copy(alpha = 0.3f), shape)
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(46.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(tone.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                // While a sync is in progress, the spinner replaces the status icon but keeps the
                // tone colour.
                if (syncing) {
                    CircularProgressIndicator(
                        Modifier.size(22.dp), color = tone, strokeWidth = 2.5.dp,
                    )
                } else {
                    Icon(icon, null, modifier = Modifier.size(22.dp), tint = tone)
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(text, fontFamily = LumaFonts.display, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // A blank detail string shows a placeholder, which covers the time before the push
                // layer has reported anything.
                Text(
                    if (!allowed) "Разрешите их в настройках Android — без этого ничего не придёт"
                    else detail.ifBlank { "Проверяем…" },
                    color = LumaColors.muted, fontSize = 12.sp,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        if (!allowed) {
            GoldButton("Разрешить уведомления", onClick = onAllow, modifier = Modifier.fillMaxWidth(), height = 48.dp)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GoldButton(
                    "Прислать тестовое",
                    onClick = onTest,
                    modifier = Modifier.weight(1f),
                    leadingIcon = LumaIcons.bell,
                    height = 46.dp,
                )
                SmallButton("Переподключить", onResync)
            }
        }
    }
}

@Composable
private fun SmallButton(text: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier.height(46.dp)
            .clip(shape)
            .border(1.dp, LumaColors.borderStrong, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun ModePicker(mode: PushMode, onChange: (PushMode) -> Unit) {
    val options = listOf(
        PushMode.Auto to "Авто",
        PushMode.Google to "Google",
        PushMode.Link to "Своё",
    )
    val shape = RoundedCornerShape(16.dp)
    BoxWithConstraints(
        Modifier.fillMaxWidth()
            .height(46.dp)
            .clip(shape)
            .background(LumaColors.surface)
            .border(1.dp, LumaColors.border, shape)
            .padding(4.dp)
    ) {
        // maxWidth here is measured inside the 4dp padding, and the Row below splits the same
        // width into equal weights, so the pill lines up with its label. For example, 300dp gives
        // 100dp segments, and Link at index 2 gets x = 200dp.
        val segment = maxWidth / options.size
        val idx = options.indexOfFirst { it.first == mode }
        // Капсула выбранного режима едет к своему сегменту.
        val x by animateDpAsState(segment * idx.coerceAtLeast(0), label = "modePill")
        Box(
            Modifier.offset(x = x)
                .width(segment)
                .fillMaxHeight()
                .clip(RoundedCornerShape(12.dp))
                .background(LumaColors.gold)
        )
        Row(Modifier.fillMaxSize()) {
            for ((m, label) in options) {
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Tab) { onChange(m) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        label, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        color = if (m == mode) LumaColors.goldInk else LumaColors.muted,
                    )
                }
            }
        }
    }
}

@Composable
private fun BackgroundHelp(batteryFree: Boolean, xiaomi: Boolean) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(LumaColors.surface)
            .border(1.dp, LumaColors.border, RoundedCornerShape(20.dp))
            .padding(vertical = 6.dp)
    ) {
        if (xiaomi) {
            HelpRow(
                n = 1,
                title = "Автозапуск",
                text = "Разрешите Luma запускаться самой — иначе MIUI её не пустит после перезагрузки",
                done = null,
                button = "Открыть",
                onClick = { openXiaomiAutostart(context) },
            )
            Divider()
        }
        // done is batteryFree, which is reread on resume. After the user grants the exemption and
        // comes back, the row shows a check mark and the button disappears.
        HelpRow(
            n = if (xiaomi) 2 else 1,
            title = "Батарея: без ограничений",
            text = if (batteryFree) "Готово — Android не будет усыплять соединение"
            else "Иначе ночью телефон отключит Luma от сервера",
            done = batteryFree,
            button = "Разрешить",
            onClick = { requestIgnoreBattery(context) },
        )
        if (xiaomi) {
            Divider()
            // This step has no button, so the empty onClick is never reachable; HelpRow draws a
            // button only for a non-null label.
            HelpRow(
                n = 3,
                title = "Закрепить в недавних",
                text = "Откройте список приложений, потяните карточку Luma вниз и нажмите замок",
                done = null,
                button = null,
                onClick = {},
            )
        }
    }
}

@Composable
private fun HelpRow(n: Int, title: String, text: String, done: Boolean?, button: String?, onClick: () -> Unit) {
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Comparing with true treats null the same as false, so the help rows with done = null
        // keep the gold tone and their buttons.
        val tone = if (done == true) LumaColors.online else LumaColors.gold
        Box(
            Modifier.size(28.dp)
                .clip(CircleShape)
                .background(tone.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            if (done == true) Icon(
                LumaIcons.check, null,
                modifier = Modifier.size(14.dp), tint = tone,
            )
            else Text(n.toString(), fontSize = 12.sp, color = tone, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(text, fontSize = 12.sp, color = LumaColors.muted)
        }
        if (button != null && done != true) {
            Spacer(Modifier.width(10.dp))
            SmallButton(button, onClick)
        }
    }
}

@Composable
private fun ToggleRow(
    icon: ImageVector,
    title: String,
    text: String,
    on: Boolean,
    locked: Boolean = false,
    onToggle: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = !locked, role = Role.Switch, onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon, null,
            modifier = Modifier.size(20.dp),
            tint = if (on) LumaColors.gold else LumaColors.faint,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = if (on) LumaColors.text else LumaColors.muted,
            )
            Text(text, fontSize = 12.sp, color = LumaColors.faint)
        }
        Spacer(Modifier.width(10.dp))
        LumaSwitch(on, locked)
    }
}

@Composable
private fun LumaSwitch(on: Boolean, locked: Boolean) {
    val track by animateColorAsState(
        if (on) LumaColors.gold.copy(alpha = if (locked) 0.5f else 1f) else Color.White.copy(alpha = 0.1f),
        label = "track",
    )
    // The knob is 20dp wide inside a 44dp track, so its left edge sits at 2dp when off and at 20dp
    // when on.
    val knobX by animateDpAsState(if (on) 20.dp else 2.dp, label = "knob")
    Box(
        Modifier.width(44.dp).height(26.dp)
            .clip(CircleShape)
            .background(track)
    ) {
        Box(
            Modifier.padding(top = 3.dp)
                .offset(x = knobX)
                .size(20.dp)
                .clip(CircleShape)
                .background(if (on) LumaColors.goldInk else LumaColors.muted)
        )
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        color = LumaColors.faint, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        modifier = Modifier.padding(start = 4.dp, bottom = 10.dp),
    )
}

@Composable
private fun Divider() {
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp)
            .background(LumaColors.border)
    )
}

// --- системные настройки ---------------------------------------------------

/**
 * Экран уведомлений именно нашего приложения; если он не открылся —
 * карточка приложения в настройках.
 */
private fun openAppNotificationSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that may not be an Activity.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Any exception from startActivity, such as no activity handling this action, sends the user
    // to the app details screen instead.
    if (runCatching { context.startActivity(intent) }.exceptionOrNull() != null) {
        openAppDetails(context)
    }
}

/**
 * Last fallback for every helper below. If this also fails, the exception is swallowed and nothing
 * opens.
 */
private fun openAppDetails(context: Context) {
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.packageName)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * Read on every resume through the remembered value in NotificationsScreen, which feeds
 * BackgroundHelp's battery step.
 */
private fun isIgnoringBattery(context: Context): Boolean {
    val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return power.isIgnoringBatteryOptimizations(context.packageName)
}

/**
 * Asks the system to exempt this package from battery optimisation; if the request screen cannot
 * start, the app details screen opens instead.
 */
private fun requestIgnoreBattery(context: Context) {
    val result = runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.packageName)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
    if (!result.isSuccess) openAppDetails(context)
}

/** Пробует известные экраны автозапуска MIUI по очереди, иначе — карточка приложения. */
private fun openXiaomiAutostart(context: Context) {
    // The components are tried in order and the first one that starts ends the search. An explicit
    // component that is missing or not startable throws, and runCatching moves on to the next one.
    for (name in listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"),
        ComponentName("com.miui.securitycenter", "com.miui.securityscan.MainActivity"),
    )) {
        val result = runCatching {
            context.startActivity(Intent().setComponent(name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        if (result.isSuccess) return
    }
    // Reached only when all three components failed to start.
    openAppDetails(context)
}
