package tech.bridarix.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity starts through the real manifest and shows the splash. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launchShowsSplash() {
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.advanceTimeBy(500)
        // The splash spells LUMA one letter at a time.
        for (ch in "LUMA") assertTrue(rule.onAllNodes(hasText(ch.toString())).fetchSemanticsNodes().isNotEmpty())
    }
}
