/*
 * Edits the signed-in user's profile. A local Draft of text and appearance fields, plus pending
 * avatar and banner photos, is changed through tabbed pickers and shown live in a header preview.
 * Nothing reaches the server until the user saves. EditProfileScreen owns all the state and gives
 * each tab the current value and a callback that copies the draft. Tabs check unlocks through a
 * case-insensitive lookup over owned ids, which are fetched once on entry. Saving runs only the
 * needed requests in a fixed order, stops at the first failure, reloads the session user and
 * leaves only on success.
 */
package tech.bridarix.app.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.UserDto
import tech.bridarix.app.data.catalog.Accents
import tech.bridarix.app.data.catalog.AchBadges
import tech.bridarix.app.data.catalog.CosmeticSets
import tech.bridarix.app.data.catalog.FrameDef
import tech.bridarix.app.data.catalog.Frames
import tech.bridarix.app.data.catalog.NickStyles
import tech.bridarix.app.data.catalog.ProfileLevel
import tech.bridarix.app.data.catalog.hex
import tech.bridarix.app.data.images.ImagePrep
import tech.bridarix.app.ui.components.CosmeticBadge
import tech.bridarix.app.ui.components.FrameThumb
import tech.bridarix.app.ui.components.FramedAvatar
import tech.bridarix.app.ui.components.GoldButton
import tech.bridarix.app.ui.components.IconSquareButton
import tech.bridarix.app.ui.components.RemoteImage
import tech.bridarix.app.ui.components.StyledNick
import tech.bridarix.app.ui.components.frameOverflow
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LocalAccent
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/**
 * Tab order here is the order of the chips in the tab row, and Frame is the tab that opens first.
 */
private enum class EditTab(val title: String) {
    Frame("Рамка"),
    Nick("Ник"),
    Badge("Бейдж"),
    Color("Цвет"),
    Banner("Баннер"),
    Photo("Фото"),
    About("О себе"),
}

/** Одноцветные акценты, доступные всем. */
private val PlainAccents = listOf(
    "default" to "Золото",
    "blue" to "Синий",
    "pink" to "Розовый",
    "green" to "Зелёный",
    "violet" to "Фиолетовый",
    "red" to "Красный",
    "orange" to "Оранжевый",
    "cyan" to "Бирюзовый",
)

/** Черновик изменений, ещё не сохранённый на сервер. */
internal data class Draft(
    val nickname: String,
    val bio: String,
    val frameId: String,
    val accentId: String,
    val bannerSetId: String,
    val nickStyle: String,
    val badgeId: String,
)

/**
 * Empty frame and accent ids become "none" and "default", the ids the Frame and Color tiles use.
 * Because the saved baseline and the draft both start from this normalized copy, opening the
 * screen alone never counts as a change.
 */
private fun UserDto.toDraft() = Draft(
    nickname = nickname,
    bio = bio,
    frameId = avatarFrameId.ifEmpty { "none" },
    accentId = accentId.ifEmpty { "default" },
    bannerSetId = bannerSetId,
    nickStyle = nickStyle,
    badgeId = badgeId,
)

/**
 * Whether [id] is among the owned shop ids in [owned]. Ids from the server are compared ignoring
 * case, as are the tile selections.
 */
internal fun owns(owned: MutableState<List<String>>, id: String): Boolean = owned.value.any { it.equals(id, ignoreCase = true) }

/** Вариант стиля ника; [lock] — подпись, почему он пока недоступен. */
private data class NickOption(val id: String, val caption: String, val lock: String?)

/**
 * Hosts the whole editor. It holds the draft, the pending photos, the remove flags and the saving
 * state, and it decides on each recomposition whether anything differs from the loaded profile.
 */
@Composable
fun EditProfileScreen(onBack: () -> Unit) {
    val me = LumaSession.me
    /**
     * With no signed-in user there is nothing to edit. onBack runs from an effect rather than
     * during composition, and the early return skips every remember below.
     */
    if (me == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    /**
     * Keyed on the user id, so a different account resets both the baseline and the draft.
     */
    val original = remember(me.id) { me.toDraft() }
    val draftState = remember(me.id) { mutableStateOf(original) }
    var draft by draftState
    /**
     * The selected tab is saveable, so it survives configuration changes. The draft and pending
     * photos use plain remember.
     */
    var tab by rememberSaveable { mutableStateOf(EditTab.Frame) }
    val ownedState = remember { mutableStateOf<List<String>>(emptyList()) }
    var owned by ownedState

    // Что приложить к сохранению.
    var avatar by remember { mutableStateOf<PendingPhoto?>(null) }
    var banner by remember { mutableStateOf<PendingPhoto?>(null) }
    var removeAvatar by remember { mutableStateOf(false) }
    var removeBanner by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var preparing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var confirmExit by remember { mutableStateOf(false) }

    /**
     * Recomputed only when the session library object changes. With no library, the level is taken
     * from 0.0 hours.
     */
    val level = remember(LumaSession.myLibrary) { ProfileLevel.fromHours(LumaSession.myLibrary?.hours ?: 0.0).level }

    /**
     * Runs once per entry into composition. A failed result is ignored, so the list stays empty
     * and every shop-only item shows as not owned.
     */
    LaunchedEffect(Unit) {
        (LumaSession.api.myFrames() as? ApiResult.Ok)?.let { owned = it.value.frames }
    }
    fun owns(id: String) = owns(ownedState, id)

    /**
     * Draft is a data class, so != compares all seven fields. Any pending upload or removal also
     * counts as a change.
     */
    val changed = draft != original || avatar != null || banner != null || removeAvatar || removeBanner

    /**
     * The dialog appears only when there are changes and no save is running, so back during a save
     * leaves at once.
     */
    fun tryExit() { if (changed && !saving) confirmExit = true else onBack() }
    BackHandler(true) { tryExit() }

    /**
     * Turns a picked image into a pending photo. A null uri means the picker was cancelled and
     * nothing changes.
     */
    fun pick(isBanner: Boolean, uri: Uri?) {
        if (uri == null) return
        preparing = true; message = null
        scope.launch {
            val prepared = ImagePrep.prepare(context, uri, isBanner)
            val bitmap = prepared?.let {
                // decodeByteArray returns null for bytes it cannot decode, and runCatching turns a
                // thrown error into null too. Either way the message branch below is taken.
                runCatching { BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)?.asImageBitmap() }.getOrNull()
            }
            if (prepared != null && bitmap != null) {
                if (isBanner) {
                    banner = PendingPhoto(prepared, bitmap)
                    // A new pick cancels a pending removal of the same image, so upload and remove
                    // are never both queued.
                    removeBanner = false
                    // Clearing the set banner lets the uploaded photo show, since the preview
                    // prefers a set banner over a local bitmap.
                    draft = draft.copy(bannerSetId = "")
                } else {
                    avatar = PendingPhoto(prepared, bitmap)
                    removeAvatar = false
                }
            } else {
                message = "Не получилось открыть картинку"
            }
            preparing = false
        }
    }

    /**
     * Validates the nickname, then sends each changed part in sequence inside one coroutine.
     */
    fun save() {
        if (saving) return
        val nick = draft.nickname.trim()
        // A blank nickname is refused before any request, and the About tab opens so the field is
        // visible.
        if (nick.isEmpty()) { message = "Ник не может быть пустым"; tab = EditTab.About; return }
        saving = true; message = null
        scope.launch {
            val api = LumaSession.api
            var error: String? = null
            // После первой ошибки остальные запросы пропускаются.
            suspend fun step(call: suspend () -> ApiResult<*>) {
                if (error != null) return
                val result = call()
                if (result is ApiResult.Fail) error = result.message
            }
            // Requests go in this order: avatar upload, avatar removal, banner upload, banner
            // removal, text profile, appearance. If the avatar upload fails, none of the later
            // steps run.
            avatar?.let { step { uploadMainImage(api, it) } }
            if (removeAvatar) step { removeMainImage(api) }
            banner?.let { step { uploadBannerImage(api, it) } }
            if (removeBanner) step { removeBannerImage(api) }
            // Only the trimmed bio is compared. A bio that differs just by surrounding spaces
            // sends no profile request.
            if (nick != original.nickname || draft.bio.trim() != original.bio) {
                step { updateProfile(api, nick, draftState) }
            }
            // One appearance request covers all five cosmetic fields, and it is sent if any one of
            // them changed.
            if (draft.frameId != original.frameId || draft.accentId != original.accentId ||
                draft.bannerSetId != original.bannerSetId || draft.nickStyle != original.nickStyle ||
                draft.badgeId != original.badgeId
            ) {
                step { updateAppearance(api, draftState) }
            }
            // Called even after a failure, so the session user reflects whatever steps did succeed
            // before the error.
            LumaSession.reloadMe()
            saving = false
            // On success the screen closes. On failure it stays open with the draft intact and
            // shows the first error.
            if (error == null) onBack() else message = error
        }
    }

    /**
     * Two separate launchers, so each result callback knows which slot the picked image is for.
     */
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> pick(false, uri) }
    val pickBanner = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> pick(true, uri) }

    /**
     * The accent is provided from the draft, so the whole screen recolors as soon as a color tile
     * is picked, before saving.
     */
    CompositionLocalProvider(LocalAccent provides Accents.color(draft.accentId)) {
        Column(Modifier.fillMaxSize()) {
            // Prefers the current session user, so the header shows fresh data after reloadMe, and
            // falls back to the captured one.
            Preview(
                user = LumaSession.me ?: me, draft = draft,
                avatarBitmap = avatar?.preview, hideAvatar = removeAvatar,
                bannerBitmap = banner?.preview, hideBanner = removeBanner,
                onBack = { tryExit() },
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each chip switches the tab. The row scrolls sideways because seven chips may not
                // fit the width.
                EditTab.entries.forEach { t -> TabChip(t.title, tab == t) { tab = t } }
            }
            AnimatedContent(targetState = tab, modifier = Modifier.weight(1f), label = "editTab") { current ->
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
                        .padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    when (current) {
                        // Each tab gets the current field value and a callback that replaces just
                        // that field in a copy of the draft.
                        EditTab.Frame -> FrameTab(draft.frameId, level, ::owns) { draft = draft.copy(frameId = it) }
                        // A blank draft nickname falls back to the saved one, so style samples
                        // never render empty text.
                        EditTab.Nick -> NickTab(draft.nickname.ifBlank { me.nickname }, draft.nickStyle, level, ::owns) { draft = draft.copy(nickStyle = it) }
                        EditTab.Badge -> BadgeTab(draft.badgeId, original.badgeId, ::owns) { draft = draft.copy(badgeId = it) }
                        EditTab.Color -> ColorTab(draft.accentId, ::owns) { draft = draft.copy(accentId = it) }
                        EditTab.Banner -> BannerTab(draft.bannerSetId, ::owns) { draft = draft.copy(bannerSetId = it) }
                        EditTab.Photo -> PhotoTab(
                            hasAvatar = (me.avatarUrl != null && !removeAvatar) || avatar != null,
                            hasBanner = (me.bannerUrl != null && !removeBanner) || banner != null,
                            preparing = preparing,
                            onPickAvatar = { pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            onPickBanner = { pickBanner.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            onRemoveAvatar = { avatar = null; removeAvatar = me.avatarUrl != null },
                            onRemoveBanner = { banner = null; removeBanner = me.bannerUrl != null },
                        )
                        EditTab.About -> AboutTab(draft) { draft = it }
                    }
                }
            }
            Column(
                Modifier.fillMaxWidth().background(LumaColors.navBg).navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                message?.let { Text(it, color = LumaColors.danger, fontSize = 13.sp) }
                if (saving) {
                    Box(Modifier.fillMaxWidth().height(52.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(26.dp), color = LumaColors.gold, strokeWidth = 3.dp)
                    }
                } else {
                    // With nothing changed, the button only goes back and no requests are made.
                    GoldButton(
                        if (changed) "Сохранить" else "Без изменений",
                        { if (changed) save() else onBack() },
                        Modifier.fillMaxWidth(),
                        height = 52.dp,
                    )
                }
            }
        }
    }

    /**
     * The dialog is drawn after the main column, so it sits above the editor. Dismissing it keeps
     * the user on the screen with the draft unchanged.
     */
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = { TextButton(onClick = { confirmExit = false; onBack() }) { Text("Уйти", color = LumaColors.danger) } },
            dismissButton = { TextButton(onClick = { confirmExit = false }) { Text("Остаться") } },
            title = { Text("Уйти без сохранения?") },
            text = { Text("Изменения не сохранятся.") },
            containerColor = LumaColors.surface,
        )
    }
}

/**
 * Header preview built from the draft and any pending bitmaps rather than saved data. It is a 246
 * dp box whose top 172 dp is the banner, with the avatar row pinned to the bottom edge.
 */
@Composable
private fun Preview(
    user: UserDto, draft: Draft,
    avatarBitmap: ImageBitmap?, hideAvatar: Boolean,
    bannerBitmap: ImageBitmap?, hideBanner: Boolean,
    onBack: () -> Unit,
) {
    val accent = LocalAccent.current
    val setBanner = CosmeticSets.get(draft.bannerSetId)?.bannerUrl
    // A set banner wins over the user's stored banner. Hiding drops the remote URL either way.
    val bannerUrl = if (hideBanner) null else setBanner ?: LumaSession.api.media(user.bannerUrl)
    Box(Modifier.fillMaxWidth().height(246.dp)) {
        Box(
            Modifier.fillMaxWidth().height(172.dp)
                .background(Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.45f), LumaColors.bg))),
        ) {
            // A local bitmap is shown only when no set banner is chosen. Picking a photo clears
            // the set id, so a fresh pick always shows here.
            if (setBanner == null && bannerBitmap != null) {
                Image(bannerBitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else if (bannerUrl != null) {
                RemoteImage(bannerUrl, Modifier.fillMaxSize(), 1600)
            }
            Box(
                Modifier.fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0x66000000), Color.Transparent, LumaColors.bg))),
            )
        }
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconSquareButton(LumaIcons.back, "Назад", onBack, background = LumaColors.bg.copy(alpha = 0.6f), active = false)
            Text(
                "Изменить профиль",
                Modifier.padding(start = 12.dp),
                fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = LumaFonts.display,
            )
        }
        Row(
            Modifier.align(Alignment.BottomStart).padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Место под выступающую за аватар рамку.
            val overflow = (frameOverflow(draft.frameId, 88.dp) - 14.dp).coerceAtLeast(0.dp)
            FramedAvatar(
                if (hideAvatar) null else user.avatarUrl,
                draft.frameId, draft.nickname, 88.dp,
                Color(0xFF2B2840),
                Modifier.padding(start = overflow, end = overflow),
                avatarBitmap = avatarBitmap,
            )
            Column(Modifier.padding(start = 14.dp)) {
                StyledNick(draft.nickname.ifBlank { user.nickname }, draft.nickStyle, draft.badgeId, 22.sp, plainColor = LumaColors.gold)
                Text("@${user.username}", color = LumaColors.muted, fontSize = 13.sp)
            }
        }
    }
}

// ---- Вкладки ----

@Composable
private fun FrameTab(selected: String, level: Int, owns: (String) -> Boolean, onPick: (String) -> Unit) {
    // Shop frames unlock only by ownership and all other frames only by level, e.g. requiredLevel
    // 5 opens at level 5 and above.
    fun unlocked(f: FrameDef) = if (f.isShop) owns(f.id) else level >= f.requiredLevel

    // Entries with an empty id are left out. The "no frame" choice is the leading null tile below,
    // which writes "none".
    val all = Frames.all.filter { it.id.isNotEmpty() }
    val avail = all.filter { unlocked(it) }
    val locked = all.filter { !unlocked(it) }
    Hint("Открыто ${avail.size} из ${all.size}")
    Grid(listOf<FrameDef?>(null) + avail, 4) { def, m ->
        val id = def?.id ?: "none"
        Tile(selected.equals(id, ignoreCase = true), def?.name ?: "Нет", m, 76) {
            if (def == null) Text("Без\nрамки", color = LumaColors.muted, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 13.sp)
            else FrameThumb(def, 60.dp)
            // ClickArea fills the tile box and, being added after the thumbnail, sits on top and
            // takes the taps.
            ClickArea { onPick(id) }
        }
    }
    if (locked.isNotEmpty()) {
        Hint("Ещё закрыты")
        // Locked frames are dimmed and have no ClickArea, so they cannot be chosen.
        Grid(locked, 4) { def, m ->
            Tile(false, def.name, m, 76, dim = true) {
                FrameThumb(def, 60.dp)
            }
        }
    }
}

@Composable
private fun NickTab(nickname: String, selected: String, level: Int, owns: (String) -> Boolean, onPick: (String) -> Unit) {
    // Names longer than 9 characters are cut to 8 plus an ellipsis, e.g. 12 characters become 8
    // and "…". A 9-character name is kept whole.
    val sample = if (nickname.length > 9) nickname.take(8) + "…" else nickname
    val sets = CosmeticSets.all.filter { owns(it.id) }
    // A style with a positive minLevel locks below that level. A style with minLevel 0 needs the
    // shop id "nick_" plus its key. Any other style is open.
    val styles = NickStyles.all.map { s ->
        val lock = if (s.minLevel > 0 && level < s.minLevel) "с ${s.minLevel} ур."
        else if (s.minLevel == 0 && !owns("nick_${s.key}")) "магазин" else null
        NickOption("nick:${s.key}", s.name, lock)
    }.sortedBy { if (it.lock == null) 0 else 1 }

    @Composable
    fun options(list: List<NickOption>) {
        Grid(list, 2) { o, m ->
            val isSelected = selected.equals(o.id, ignoreCase = true)
            // A locked tile shows the reason instead of its name and has no ClickArea. The
            // selected sample is the only animated one.
            Tile(isSelected, o.lock ?: o.caption, m, 58, o.lock != null) {
                StyledNick(sample, o.id, null, 16.sp, Modifier.padding(horizontal = 8.dp), plainColor = LumaColors.text, animated = isSelected)
                if (o.lock == null) ClickArea { onPick(o.id) }
            }
        }
    }

    // The plain option has the empty id, which clears the nick style.
    options(listOf(NickOption("", "Обычный", null)))
    if (sets.isNotEmpty()) {
        Hint("Из комплектов")
        // Each owned set adds one option per nick name, with 1-based ids such as "setId:1" and
        // "setId:2".
        options(sets.flatMap { s -> s.nickNames.mapIndexed { i, name -> NickOption("${s.id}:${i + 1}", name, null) } })
    }
    Hint("Стили")
    options(styles)
}

@Composable
private fun BadgeTab(selected: String, original: String, owns: (String) -> Boolean, onPick: (String) -> Unit) {
    // Options are: no badge, two variants for every owned set, and the currently saved badge if it
    // is an achievement badge. That badge stays selectable even though no other achievement badges
    // are offered here.
    val opts = buildList {
        add("")
        CosmeticSets.all.filter { owns(it.id) }.forEach { s -> add("${s.id}:1"); add("${s.id}:2") }
        if (AchBadges.get(original) != null) add(original)
    }
    Grid(opts, 4) { id, m ->
        val caption = when {
            id.isEmpty() -> "Нет"
            AchBadges.get(id) != null -> AchBadges.get(id)!!.name
            else -> CosmeticSets.parseVariant(id, 2)?.let { (set, n) -> set.name + if (n == 1) " · медаль" else " · ромб" }.orEmpty()
        }
        Tile(selected.equals(id, ignoreCase = true), caption, m, 76) {
            if (id.isEmpty()) Text("—", color = LumaColors.muted, fontSize = 18.sp) else CosmeticBadge(id, 44.dp)
            ClickArea { onPick(id) }
        }
    }
    Hint("Бейджи за достижения выбираются в Luma на ПК")
}

@Composable
private fun ColorTab(selected: String, owns: (String) -> Boolean, onPick: (String) -> Unit) {
    // The plain accents are always offered. Each owned set adds its own accent under the set id.
    val opts = PlainAccents + CosmeticSets.all.filter { owns(it.id) }.map { it.id to it.name }
    Grid(opts, 4) { (id, name), m ->
        val set = CosmeticSets.get(id)
        // A set id takes its color from the set's hex accent, and any other id goes through
        // Accents.color.
        val col = if (set != null) hex(set.accent) else Accents.color(id)
        Tile(selected.equals(id, ignoreCase = true), name, m, 64) {
            Box(Modifier.size(34.dp).clip(CircleShape).background(col))
            ClickArea { onPick(id) }
        }
    }
}

@Composable
private fun BannerTab(selected: String, owns: (String) -> Boolean, onPick: (String) -> Unit) {
    val owned = CosmeticSets.all.filter { owns(it.id) }
    // The leading null tile stands for the uploaded photo. It is selected when no set banner is
    // chosen and writes an empty id.
    Grid(listOf<String?>(null) + owned.map { it.id }, 2) { id, m ->
        val s = CosmeticSets.get(id)
        Tile(if (id == null) selected.isEmpty() else selected.equals(id, ignoreCase = true), s?.name ?: "Свой (фото)", m, 70) {
            if (s != null) RemoteImage(s.bannerUrl, Modifier.fillMaxSize(), 480)
            else Text("Загруженный", color = LumaColors.muted, fontSize = 12.sp)
            ClickArea { onPick(id.orEmpty()) }
        }
    }
    if (owned.isEmpty()) Hint("Анимированные баннеры приходят с комплектами из магазина")
}

/**
 * Lists both photo slots. Picking and removing only change pending state in the screen, which is
 * applied on save.
 */
@Composable
private fun PhotoTab(
    hasAvatar: Boolean, hasBanner: Boolean, preparing: Boolean,
    onPickAvatar: () -> Unit, onPickBanner: () -> Unit,
    onRemoveAvatar: () -> Unit, onRemoveBanner: () -> Unit,
) {
    PhotoRow("Аватар", "Квадрат, обрежется по центру", hasAvatar, onPickAvatar, onRemoveAvatar)
    PhotoRow("Баннер", "Широкий, 4:1 — как на ПК", hasBanner, onPickBanner, onRemoveBanner)
    if (preparing) Text("Готовим картинку…", color = LumaColors.gold, fontSize = 13.sp)
    Hint("Фото применятся после «Сохранить». Анимация (GIF) не поддерживается — возьмётся первый кадр")
}

@Composable
private fun PhotoRow(title: String, sub: String, has: Boolean, onPick: () -> Unit, onRemove: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(LumaColors.surface).border(1.dp, LumaColors.border, shape).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(LumaColors.goldDim), contentAlignment = Alignment.Center) {
            Icon(LumaIcons.camera, null, Modifier.size(20.dp), tint = LumaColors.gold)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = LumaColors.muted, fontSize = 12.sp)
        }
        // The remove action appears only while a photo exists, either on the server and not marked
        // for removal, or picked in this session.
        if (has) {
            Text(
                "Убрать",
                Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onRemove).padding(8.dp),
                color = LumaColors.danger, fontSize = 13.sp,
            )
        }
        Text(
            "Выбрать",
            Modifier.clip(RoundedCornerShape(10.dp)).background(LumaColors.gold)
                .clickable(role = Role.Button, onClick = onPick).padding(horizontal = 12.dp, vertical = 8.dp),
            color = LumaColors.goldInk, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun AboutTab(draft: Draft, onChange: (Draft) -> Unit) {
    // Input is truncated as typed: the nickname to 32 characters and the bio to 500. Pasting
    // longer text keeps only the prefix.
    Input(draft.nickname, "Ник", true) { onChange(draft.copy(nickname = it.take(32))) }
    Input(draft.bio, "О себе", false) { onChange(draft.copy(bio = it.take(500))) }
    // The counter counts the untrimmed bio, so trailing spaces count toward 500.
    Hint("${draft.bio.length}/500")
}

// ---- Мелочёвка ----

@Composable
private fun Hint(text: String) = Text(text, color = LumaColors.muted, fontSize = 12.sp)

/**
 * Lays items out in rows of the given width, each cell taking an equal weight of the row.
 */
@Composable
private fun <T> Grid(items: List<T>, columns: Int, cell: @Composable (T, Modifier) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items.chunked(columns).forEach { chunk ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Example: 7 items in 4 columns give a full row of 4, then a row of 3 plus one
                // Spacer, so the last cells keep the same width.
                chunk.forEach { cell(it, Modifier.weight(1f)) }
                // Пустые ячейки, чтобы неполный ряд не растягивался.
                repeat(columns - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * A selectable card with a caption under it. Selected tiles get a gold fill and a 2 dp gold
 * border, and dim tiles are drawn at 42% opacity.
 */
@Composable
private fun Tile(selected: Boolean, caption: String, modifier: Modifier, height: Int, dim: Boolean = false, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(modifier.alpha(if (dim) 0.42f else 1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.fillMaxWidth().height(height.dp).clip(shape)
                .background(if (selected) LumaColors.goldDim else LumaColors.surface)
                .border(if (selected) 2.dp else 1.dp, if (selected) LumaColors.gold else LumaColors.border, shape),
            contentAlignment = Alignment.Center,
        ) { content() }
        // The caption is limited to one line, so long names and lock reasons are cut off rather
        // than changing the tile height.
        Text(
            caption, Modifier.fillMaxWidth().padding(top = 4.dp),
            color = if (selected) LumaColors.gold else LumaColors.muted, fontSize = 10.sp,
            textAlign = TextAlign.Center, maxLines = 1,
        )
    }
}

/**
 * A transparent overlay that fills its parent box and reports taps with the radio-button role,
 * matching the one-choice tile groups.
 */
@Composable private fun ClickArea(onClick: () -> Unit) { Box(Modifier.fillMaxSize().clickable(role = Role.RadioButton, onClick = onClick)) }

/**
 * A chip for one tab. The selected chip is gold with bold dark text, and the rest use the surface
 * color.
 */
@Composable
private fun TabChip(title: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Box(
        Modifier.height(36.dp).clip(shape).background(if (selected) LumaColors.gold else LumaColors.surface)
            .border(1.dp, if (selected) LumaColors.gold else LumaColors.border, shape)
            .clickable(role = Role.Tab, onClick = onClick).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            color = if (selected) LumaColors.goldInk else LumaColors.textSoft,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * Shared text field for the About tab. A multi-line field starts at four lines high, while a
 * single-line field stays at one.
 */
@Composable
private fun Input(value: String, label: String, singleLine: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 4,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = LumaColors.text,
            unfocusedTextColor = LumaColors.text,
            focusedContainerColor = LumaColors.surface,
            unfocusedContainerColor = LumaColors.surface,
            cursorColor = LumaColors.gold,
            focusedBorderColor = LumaColors.gold,
            unfocusedBorderColor = LumaColors.borderStrong,
            focusedLabelColor = LumaColors.gold,
            unfocusedLabelColor = LumaColors.muted,
        ),
    )
}
