package tech.bridarix.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 4 and 5: nova's library on the Games tab (search, filter, sort) and a game's page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GamesTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    // The library merged with nova's Steam games (Portal 2 comes from Steam only).
    private val titles = listOf("Dota 2", "Hades", "Minecraft", "Portal 2", "Stardew Valley")

    /** The tiles shown, in grid order (row by row). */
    private fun shownOrder() = titles.mapNotNull { t ->
        rule.compose.onAllNodesWithText(t).fetchSemanticsNodes().firstOrNull()?.let { t to it.positionInRoot }
    }.sortedWith(compareBy({ it.second.y }, { it.second.x })).map { it.first }

    private fun tap(text: String) {
        rule.node(text).performClick()
        rule.advance(500)
    }

    private fun openGames() {
        rule.launch(ready = "Nova")
        tap("Игры")
        rule.waitFor("Найти игру в библиотеке…")
        rule.waitFor("Stardew Valley")
        rule.advance(1000) // the tab crossfade leaves Home's game names behind
    }

    @Test
    fun searchFilterSortAndOpen() {
        openGames()
        assertEquals(listOf("Dota 2", "Minecraft", "Hades", "Stardew Valley", "Portal 2"), shownOrder())
        tap("По названию")
        assertEquals(titles, shownOrder())
        // Playing games only, most recently played first.
        tap("Недавние")
        tap("Играю 2")
        assertEquals(listOf("Stardew Valley", "Minecraft"), shownOrder())
        tap("Все 5")
        // Once the Steam covers have loaded, a search that puts Minecraft (no art) on the first
        // tile shows its letter there, not the cover that tile held before.
        rule.waitUntil("the covers") { listOf("D", "H", "S", "P").none { rule.shown(it, substring = false) } }
        rule.compose.onNode(hasSetTextAction()).performTextInput("MINE")
        rule.waitUntil("Minecraft's letter") { rule.shown("M", substring = false) }
        rule.compose.onNode(hasSetTextAction()).performTextReplacement("HAD")
        rule.advance(500)
        assertEquals(listOf("Hades"), shownOrder())
        tap("Hades")
        rule.waitFor("64 ч в игре")
    }

    @Test
    fun gamePageAchievementsOrNotes() {
        openGames()
        // A Steam game lists nova's achievements in it from the backend.
        tap("Hades")
        rule.waitFor("Побег")
        for (t in listOf("Дары богов", "Пекло", "Ещё не получено", "Получено 1 июня 2025")) rule.waitFor(t)
        back()
        // A Steam game without achievements, then a game added by hand.
        tap("Dota 2")
        rule.waitFor("У этой игры нет достижений в Steam")
        back()
        tap("Minecraft")
        rule.waitFor("Достижения показываются для игр из Steam")
    }

    private fun back() {
        rule.compose.onNodeWithContentDescription("Назад").performClick()
        rule.waitFor("Найти игру в библиотеке…")
        rule.advance(1000)
    }
}
