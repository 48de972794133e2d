package tech.bridarix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import tech.bridarix.app.data.LibraryGame
import tech.bridarix.app.data.LibraryRepository
import tech.bridarix.app.ui.components.RemoteImageAny
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/**
 * Плитка игры: обложка (своя, затем шапки Steam), название и [subtitle]. Без [onClick] плитка
 * не нажимается.
 */
@Composable
fun GameCover(
    game: LibraryGame,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(18.dp)
    val urls = (listOfNotNull(game.coverUrl) + game.steamAppId?.let { LibraryRepository.headerUrls(it) }.orEmpty()).distinct()
    Column(
        modifier
            .clip(shape)
            .background(LumaColors.surface)
            .border(1.dp, LumaColors.border, shape)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier),
    ) {
        // Steam header art is 460×215; the first letter of the title stands in until it loads.
        RemoteImageAny(urls, Modifier.fillMaxWidth().aspectRatio(460f / 215f), maxSide = 480) {
            Box(Modifier.fillMaxSize().background(LumaColors.goldDim), contentAlignment = Alignment.Center) {
                Text(game.title.take(1).uppercase(), color = LumaColors.gold, fontSize = 26.sp, fontFamily = LumaFonts.display)
            }
        }
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(game.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(it, color = LumaColors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/** Часы игры: до 10 — с одним знаком после запятой («2,5», «3»), дальше — целые с разрядами. */
fun formatHours(hours: Double): String =
    if (hours < 10) String.format(Locale.forLanguageTag("ru"), "%.1f", hours).removeSuffix(",0")
    else formatThousands(hours.roundToInt())

/** Число с разрядами через неразрывный пробел: 12345 → «12 345». */
fun formatThousands(n: Int): String =
    n.toString().reversed().chunked(3).joinToString("\u00A0").reversed()
