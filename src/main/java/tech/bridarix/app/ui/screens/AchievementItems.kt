package tech.bridarix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import tech.bridarix.app.data.api.SteamAchievementDto

// One AchievementRow per achievement; items are keyed by their position.
fun LazyListScope.achievementItems(achievements: List<SteamAchievementDto>) {
    // Each row also gets its zero-based position in the list.
    itemsIndexed(achievements) { index, achievement ->
        AchievementRow(achievement, index)
    }
}
