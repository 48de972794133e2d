/*
 * Shows the account's game library as a two-column lazy grid, built from the LumaSession.myLibrary
 * snapshot and showing a spinner until that snapshot exists. The search text, the status filter
 * and the sort choice live in rememberSaveable state. On each recomposition they are applied to
 * lib.games to get a filtered, sorted list. One header item spans the full grid width and holds
 * the title, the library totals, the search field and two chip rows. Tapping a chip only writes
 * the state. Each game becomes a GameCover tile whose tap calls onOpenGame. A LaunchedEffect keyed
 * on the snapshot prefetches hero images in the background.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import tech.bridarix.app.data.LibraryGame
import tech.bridarix.app.data.LibraryRepository
import tech.bridarix.app.data.LibrarySummary
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.images.RemoteImages
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

// Библиотека игр аккаунта: поиск, фильтр по статусу и сортировка.
@Composable
fun GamesScreen(onOpenGame: (LibraryGame) -> Unit = {}) {
    val lib = LumaSession.myLibrary
    var query by rememberSaveable { mutableStateOf("") }
    // Filter and sort are enum values, so rememberSaveable can keep them across activity
    // recreation without a custom Saver.
    var filter by rememberSaveable { mutableStateOf(GamesFilter.All) }
    var sort by rememberSaveable { mutableStateOf(GamesSort.Hours) }

    // Returning early keeps the prefetch effect and the grid out of composition until the snapshot
    // exists.
    if (lib == null) {
        // снимок ещё не подгрузился — спиннер
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = LumaColors.gold, strokeWidth = 3.dp, modifier = Modifier.size(32.dp))
        }
        return
    }

    // Фоновый прогрев hero-обложек первых 12 игр (избранные, затем недавние).
    LaunchedEffect(lib) {
        // mapNotNull runs before take(12), so games without steamAppId are skipped and do not use
        // up the 12 slots. A missing lastPlayedMillis counts as 0, which places never-played games
        // last within their favourite group. When a new lib instance arrives, the effect restarts.
        lib.games
            .sortedWith(compareByDescending<LibraryGame> { it.isFavorite }
                .thenByDescending { it.lastPlayedMillis ?: 0L })
            .mapNotNull { it.steamAppId }
            .take(12)
            .forEach { RemoteImages.load(
                LibraryRepository.steamHero(it), 1600) }
    }

    // Trimming and lowercasing here lets "  doom " match "DOOM Eternal". A blank query becomes
    // empty and matches every title.
    val q = query.trim().lowercase()
    val list = lib.games
        .filter { filter.match(it) && (q.isEmpty() || it.title.lowercase().contains(q)) }
    // The sorts are stable, so ties keep library order. Recent puts games with null
    // lastPlayedMillis at the end, and Name compares lowercase titles so letter case does not
    // change the order.
    val sorted = when (sort) {
        GamesSort.Hours -> list.sortedByDescending { it.hours }
        GamesSort.Recent -> list.sortedByDescending { it.lastPlayedMillis ?: 0L }
        GamesSort.Name -> list.sortedBy { it.title.lowercase() }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 120.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // maxLineSpan is 2 here, so the header takes a whole row and scrolls away with the tiles.
        item(span = { GridItemSpan(maxLineSpan) }) { Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column {
            Text("Игры", fontFamily = LumaFonts.display, fontWeight = FontWeight.Bold, fontSize = 26.sp)
            // These totals come from the whole library, not the filtered list. Hours are rounded
            // to the nearest whole number before formatting, so 12.6 shows as 13.
            Text(
                "${lib.games.size} игр · ${formatThousands(lib.hours.roundToInt())} ч · ${formatThousands(lib.achievements)} достижений",
                color = LumaColors.muted, fontSize = 13.sp,
            )
        }
        TextField(
            value = query,
            onValueChange = { query = it.take(64) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("Найти игру в библиотеке…", color = LumaColors.dim, fontSize = 14.sp) },
            shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = LumaColors.text, unfocusedTextColor = LumaColors.text,
                focusedContainerColor = LumaColors.surface, unfocusedContainerColor = LumaColors.surface,
                cursorColor = LumaColors.gold,
                focusedIndicatorColor = LumaColors.gold, unfocusedIndicatorColor = LumaColors.borderStrong,
            ),
        )
        // The horizontal scroll lets the filter chips run past the screen width.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (f in GamesFilter.entries) {
                // Counts ignore the search query and use the full library. All is always shown,
                // while any other filter with zero matching games gets no chip.
                val n = lib.games.count { f.match(it) }
                if (f != GamesFilter.All && n <= 0) continue
                Chip("${f.title} $n", selected = filter == f, onClick = { filter = f })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (s in GamesSort.entries) {
                Chip(s.title, selected = sort == s, small = true, onClick = { sort = s })
            }
        }
        } }

        // The message depends only on whether a query is typed. An empty result from a filter with
        // a blank query shows the "empty" text, not "nothing found".
        if (sorted.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { Text(
                if (q.isNotEmpty()) "Ничего не нашли" else "Здесь пока пусто",
                color = LumaColors.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
            ) }
        }

        // Без лимита: LazyVerticalGrid композит тайлы по мере скролла.
        items(sorted) { g ->
            // Сабтитл: часы · статус · ★ достижения.
            // listOfNotNull drops an unknown status and null achievements, so only the hours part
            // is always present, e.g. "12 ч · ★ 30".
            val sub = listOfNotNull(
                "${formatHours(g.hours)} ч",
                progressLabel(g.progress),
                g.achievements?.let { "★ $it" },
            ).joinToString(" · ")
            // The lambda captures this tile's g, so each tile opens its own game.
            GameCover(g, subtitle = sub, onClick = { onOpenGame(g) })
        }
    }
}

// Короткая подпись статуса прохождения для subtitle; null для неизвестных значений.
fun progressLabel(s: String?): String? = when (s) {
    "Completed" -> "Пройдено"
    "Playing" -> "Играю"
    "Planned" -> "В планах"
    "Dropped" -> "Брошено"
    "Endless" -> "Бесконечная"
    else -> null
}

/**
 * A rounded pill button. Selected chips are filled gold and unselected ones get a 1dp outline.
 * small gives the shorter sort-row variant.
 */
@Composable
private fun Chip(text: String, selected: Boolean, small: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    val h = if (small) 30.dp else 36.dp
    // clip runs before background and clickable, so both the fill and the press ripple follow the
    // rounded shape. padding comes after clickable, so the whole pill, padding included, responds
    // to touch.
    Box(
        Modifier.height(h).clip(shape)
            .then(if (selected) Modifier.background(LumaColors.gold) else Modifier.border(1.dp, LumaColors.border, shape))
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = if (small) 12.dp else 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // goldInk on the gold fill, textSoft on the outlined state. The selected label is also
        // bold.
        Text(
            text,
            color = if (selected) LumaColors.goldInk else LumaColors.textSoft,
            fontSize = if (small) 12.sp else 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
