package tech.bridarix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import tech.bridarix.app.data.LibraryRepository
import tech.bridarix.app.data.remote.RemoteClient
import tech.bridarix.app.data.remote.RemoteHost
import tech.bridarix.app.data.remote.RemoteReply
import tech.bridarix.app.ui.components.IconSquareButton
import tech.bridarix.app.ui.components.LumaCard
import tech.bridarix.app.ui.components.OutlineButton
import tech.bridarix.app.ui.components.RemoteImage
import tech.bridarix.app.ui.components.SectionHeader
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/** Подпись кнопки отмены. */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = LumaColors.muted)
}

/** Заголовок диалога закрытия игры. */
internal val closeGameTitle: @Composable () -> Unit = {
    Text("Закрыть игру?", fontSize = 18.sp, fontFamily = LumaFonts.display)
}

/** Текст диалога закрытия игры. */
internal val closeGameText: @Composable () -> Unit = {
    Text(
        "Игра на ПК закроется сразу — несохранённый прогресс пропадёт.",
        color = LumaColors.textSoft,
    )
}

/** Подпись кнопки подтверждения закрытия игры. */
internal val closeGameConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Закрыть", color = LumaColors.danger, fontWeight = FontWeight.Bold)
}

/** Подпись кнопки отмены в диалоге закрытия игры. */
internal val closeGameCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = LumaColors.muted)
}

/** Пустой слот. */
internal val emptySlot: @Composable () -> Unit = {}

/** Заглушка на месте кнопки размером 44dp. */
internal val sideSlotSpacer: @Composable () -> Unit = {
    Spacer(Modifier.size(44.dp))
}

/** Что ПК сообщил о себе в ответ на команду `state`. */
private data class PcState(
    val game: PcGame?,
    val seconds: Int,
    val volume: Int,
    val muted: Boolean,
    val music: PcMusic?,
    val games: List<PcGame>,
)

private data class PcGame(val appId: Int?, val title: String)

private data class PcMusic(val title: String, val artist: String, val playing: Boolean)

private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull

private fun JsonObject.toGame() = PcGame(int("appId"), str("title").orEmpty())

/** Разбирает ответ `state`; чего нет в ответе, то пусто или ноль. */
private fun parseState(o: JsonObject): PcState {
    val game = o["game"] as? JsonObject
    val music = o["music"] as? JsonObject
    return PcState(
        game = game?.toGame(),
        seconds = game?.int("seconds") ?: 0,
        volume = o.int("volume") ?: 0,
        muted = o.bool("muted") == true,
        music = music?.let { PcMusic(it.str("title").orEmpty(), it.str("artist").orEmpty(), it.bool("playing") == true) },
        games = (o["games"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.toGame() },
    )
}

/** A blank error means the PC did not answer in time. */
private fun failText(r: RemoteReply) = r.error.ifBlank { "ПК не ответил" }

/**
 * Пульт для ПК: ПК пользователя и их состояние, запуск игр, громкость, музыка, питание, закрытие
 * запущенной игры и показ экрана ПК ([ScreenViewer]). Всё идёт командами через [RemoteClient].
 */
@Composable
fun RemoteScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // null while the list loads; offline when the hub could not be reached.
    var hosts by remember { mutableStateOf<List<RemoteHost>?>(null) }
    var offline by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var viewer by remember { mutableStateOf<RemoteHost?>(null) }

    LaunchedEffect(reload) {
        hosts = null
        val list = RemoteClient.hosts()
        offline = list == null
        hosts = list.orEmpty()
        // The first online PC is picked, unless the one already chosen is still listed.
        if (list.orEmpty().none { it.id == selectedId }) {
            selectedId = (list?.firstOrNull { it.online } ?: list?.firstOrNull())?.id
        }
    }

    // The viewer takes the whole screen; closing it comes back here.
    viewer?.let { v ->
        ScreenViewer(hostId = v.id, pcName = v.name, onClose = { viewer = null })
        return
    }

    val host = hosts?.firstOrNull { it.id == selectedId }
    var state by remember(host?.id) { mutableStateOf<PcState?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    // Bumped after each command so the state is read again at once.
    var poke by remember { mutableIntStateOf(0) }
    var dragVolume by remember { mutableStateOf<Float?>(null) }
    var confirmClose by remember { mutableStateOf(false) }
    var confirmPower by remember { mutableStateOf<String?>(null) }

    // The chosen PC's state is read every 5 s while it is online.
    LaunchedEffect(host?.id, host?.online, poke) {
        if (host == null || !host.online) return@LaunchedEffect
        while (true) {
            val r = RemoteClient.command(host.id, "state", JsonObject(emptyMap()))
            val data = r.data
            if (r.ok && data != null) state = parseState(data) else note = failText(r)
            delay(5_000)
        }
    }

    fun send(name: String, args: JsonObject = JsonObject(emptyMap())) {
        val h = host ?: return
        scope.launch {
            val r = RemoteClient.command(h.id, name, args)
            if (r.ok) {
                note = null
                poke++
            } else {
                note = failText(r)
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
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconSquareButton(LumaIcons.back, "Назад", onBack)
                Text(
                    "Пульт для ПК",
                    Modifier.weight(1f).padding(start = 12.dp),
                    fontFamily = LumaFonts.display, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                )
                if (hosts != null) IconSquareButton(LumaIcons.refresh, "Обновить", { reload++ }) else sideSlotSpacer()
            }
            Spacer(Modifier.height(6.dp))

            val list = hosts
            when {
                list == null -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = LumaColors.gold, strokeWidth = 3.dp)
                }
                offline -> {
                    Message("Нет связи с сервером", "Проверьте интернет и попробуйте ещё раз")
                    OutlineButton("Повторить", { reload++ }, Modifier.fillMaxWidth())
                }
                list.isEmpty() || host == null -> Message(
                    "Пока нет ни одного ПК",
                    "Запустите Luma на ПК и войдите в тот же аккаунт — ПК появится здесь",
                )
                else -> {
                    if (list.size > 1) {
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            list.forEach { h -> HostChip(h, h.id == host.id) { selectedId = h.id } }
                        }
                    }
                    LumaCard(modifier = Modifier.fillMaxWidth(), spacing = 12.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                Modifier.size(46.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF2A1B1E)),
                                contentAlignment = Alignment.Center,
                            ) { Icon(LumaIcons.monitor, null, Modifier.size(22.dp), tint = Color(0xFFF4A3A3)) }
                            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                                Text(host.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    val c = if (host.online) LumaColors.online else LumaColors.muted
                                    Box(Modifier.size(7.dp).clip(CircleShape).background(c))
                                    Text(
                                        if (host.online) "в сети" else "не в сети",
                                        color = c, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp),
                                    )
                                }
                            }
                        }
                        if (host.online) OutlineButton("Показать экран", { viewer = host }, Modifier.fillMaxWidth())
                    }

                    val s = state
                    when {
                        !host.online -> Message("ПК не в сети", "Включите ПК и запустите на нём Luma")
                        s == null -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(28.dp), color = LumaColors.gold, strokeWidth = 3.dp)
                        }
                        else -> {
                            s.game?.let { g ->
                                LumaCard(modifier = Modifier.fillMaxWidth(), spacing = 10.dp) {
                                    Text("СЕЙЧАС ИДЁТ", color = LumaColors.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                                    Text(g.title, fontFamily = LumaFonts.display, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                    Text("В игре ${formatSession(s.seconds)}", color = LumaColors.online, fontSize = 13.sp)
                                    OutlineButton(
                                        "Закрыть игру", { confirmClose = true }, Modifier.fillMaxWidth(),
                                        LumaColors.danger, LumaColors.dangerBorder,
                                    )
                                }
                            }

                            LumaCard(modifier = Modifier.fillMaxWidth(), spacing = 6.dp) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("Громкость", Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        if (s.muted) "без звука" else "${(dragVolume ?: s.volume.toFloat()).toInt()}%",
                                        color = LumaColors.gold, fontSize = 13.sp,
                                    )
                                }
                                Slider(
                                    value = dragVolume ?: s.volume.toFloat(),
                                    onValueChange = { dragVolume = it },
                                    onValueChangeFinished = {
                                        dragVolume?.let { v -> send("volume", buildJsonObject { put("level", v.toInt()) }) }
                                        dragVolume = null
                                    },
                                    valueRange = 0f..100f,
                                    colors = SliderDefaults.colors(
                                        thumbColor = LumaColors.gold,
                                        activeTrackColor = LumaColors.gold,
                                        inactiveTrackColor = LumaColors.borderStrong,
                                    ),
                                )
                                OutlineButton(
                                    if (s.muted) "Включить звук" else "Выключить звук",
                                    { send("mute", buildJsonObject { put("on", !s.muted) }) },
                                    Modifier.fillMaxWidth(),
                                )
                            }

                            LumaCard(modifier = Modifier.fillMaxWidth(), spacing = 10.dp) {
                                Text("Музыка", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                val m = s.music
                                Text(
                                    if (m == null) "Сейчас ничего не играет" else listOf(m.title, m.artist).filter { it.isNotBlank() }.joinToString(" — "),
                                    color = if (m == null) LumaColors.muted else LumaColors.textSoft, fontSize = 13.sp, maxLines = 2,
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    val music = { action: String -> send("music", buildJsonObject { put("action", action) }) }
                                    OutlineButton("Назад", { music("prev") }, Modifier.weight(1f))
                                    OutlineButton(if (m?.playing == true) "Пауза" else "Играть", { music("toggle") }, Modifier.weight(1f))
                                    OutlineButton("Дальше", { music("next") }, Modifier.weight(1f))
                                }
                            }

                            if (s.games.isNotEmpty()) {
                                SectionHeader(title = "Запустить игру")
                                s.games.forEach { g ->
                                    LaunchRow(g, running = s.game?.appId != null && s.game.appId == g.appId) {
                                        g.appId?.let { id -> send("launch", buildJsonObject { put("appId", id) }) }
                                    }
                                }
                            }

                            SectionHeader(title = "Питание")
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlineButton("Сон", { send("power", buildJsonObject { put("action", "sleep") }) }, Modifier.weight(1f))
                                OutlineButton("Блокировка", { send("power", buildJsonObject { put("action", "lock") }) }, Modifier.weight(1f))
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlineButton("Перезагрузка", { confirmPower = "restart" }, Modifier.weight(1f))
                                OutlineButton(
                                    "Выключение", { confirmPower = "shutdown" }, Modifier.weight(1f),
                                    LumaColors.danger, LumaColors.dangerBorder,
                                )
                            }
                        }
                    }
                    note?.let { Text(it, color = LumaColors.warning, fontSize = 13.sp) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (confirmClose) {
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            containerColor = LumaColors.surface,
            title = closeGameTitle,
            text = closeGameText,
            confirmButton = { TextButton(onClick = { confirmClose = false; send("close") }, content = closeGameConfirmLabel) },
            dismissButton = { TextButton(onClick = { confirmClose = false }, content = closeGameCancelLabel) },
        )
    }
    confirmPower?.let { action ->
        val restart = action == "restart"
        AlertDialog(
            onDismissRequest = { confirmPower = null },
            containerColor = LumaColors.surface,
            title = {
                Text(if (restart) "Перезагрузить ПК?" else "Выключить ПК?", fontSize = 18.sp, fontFamily = LumaFonts.display)
            },
            text = { Text("Несохранённое на ПК может пропасть.", color = LumaColors.textSoft) },
            confirmButton = {
                TextButton(onClick = { confirmPower = null; send("power", buildJsonObject { put("action", action) }) }) {
                    Text(if (restart) "Перезагрузить" else "Выключить", color = LumaColors.danger, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { confirmPower = null }, content = cancelLabel) },
        )
    }
}

/** Значок, заголовок и пояснение по центру — для пустых и офлайн-состояний. */
@Composable
private fun Message(title: String, text: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(LumaIcons.monitor, null, Modifier.size(34.dp), tint = LumaColors.faint)
        Spacer(Modifier.height(12.dp))
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(text, color = LumaColors.muted, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun HostChip(host: RemoteHost, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        Modifier
            .height(36.dp)
            .clip(shape)
            .then(if (selected) Modifier.background(LumaColors.gold) else Modifier.border(1.dp, LumaColors.border, shape))
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(if (host.online) LumaColors.online else LumaColors.muted))
        Spacer(Modifier.width(6.dp))
        Text(host.name, color = if (selected) LumaColors.goldInk else LumaColors.textSoft, fontSize = 13.sp, maxLines = 1)
    }
}

/** Игра, которую ПК может запустить: обложка Steam, название и кнопка запуска. */
@Composable
private fun LaunchRow(game: PcGame, running: Boolean, onLaunch: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(LumaColors.surface)
            .border(1.dp, LumaColors.border, shape)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(width = 92.dp, height = 43.dp).clip(RoundedCornerShape(8.dp)).background(LumaColors.bg)) {
            game.appId?.let { RemoteImage(url = LibraryRepository.steamHeader(it), modifier = Modifier.fillMaxSize(), maxSide = 480) }
        }
        Text(
            game.title,
            Modifier.weight(1f).padding(horizontal = 12.dp),
            fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1,
        )
        if (running) {
            Text("Запущена", color = LumaColors.online, fontSize = 12.sp)
        } else {
            Box(
                Modifier
                    .height(34.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(LumaColors.gold)
                    .clickable(role = Role.Button, onClick = onLaunch)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Запустить", color = LumaColors.goldInk, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
