package tech.bridarix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import tech.bridarix.app.data.LibraryRepository
import tech.bridarix.app.data.api.SteamAchievementDto
import tech.bridarix.app.ui.components.RemoteImageAny
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LumaColors

private val AchievedDate = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))

/**
 * Достижение Steam: значок (замок, пока не загрузился), название, описание и дата получения.
 * Неполученные приглушены. [index] — место в списке, нумерация с нуля.
 */
@Composable
fun AchievementRow(achievement: SteamAchievementDto, index: Int) {
    val date = achievement.unlockedAt?.let { runCatching { OffsetDateTime.parse(it).format(AchievedDate) }.getOrNull() }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .alpha(if (achievement.achieved) 1f else 0.55f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${index + 1}", Modifier.padding(end = 10.dp), color = LumaColors.faint, fontSize = 11.sp)
        RemoteImageAny(
            LibraryRepository.achievementIconUrls(achievement.iconUrl),
            Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(LumaColors.surface),
            maxSide = 128,
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(LumaIcons.lock, null, Modifier.size(20.dp), tint = LumaColors.faint)
            }
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(achievement.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (achievement.description.isNotBlank()) {
                Text(achievement.description, color = LumaColors.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(
                if (achievement.achieved) date?.let { "Получено $it" } ?: "Получено" else "Ещё не получено",
                color = if (achievement.achieved) LumaColors.gold else LumaColors.faint, fontSize = 11.sp,
            )
        }
    }
}

/** Приглушённая пояснительная строка по центру, например «У этой игры нет достижений в Steam». */
@Composable
fun Note(text: String, modifier: Modifier = Modifier, color: Color = LumaColors.muted) {
    Text(
        text,
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 28.dp),
        color = color, fontSize = 13.sp, textAlign = TextAlign.Center,
    )
}
