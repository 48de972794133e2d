package tech.bridarix.app.social

import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.bridarix.app.AppRule

/** The own profile (tab) and another user's (opened from home), each with level, games, friends and wall. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class ProfileTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    private fun assertShown(vararg texts: String) = texts.forEach { assertTrue("«$it» in ${rule.dump()}", rule.shown(it, substring = false)) }

    @Test
    fun ownAndOtherProfile() {
        rule.launch(ready = "Забрать +")
        rule.node("Профиль").performClick()
        rule.waitFor("@nova")
        rule.advance(1000) // the tabs' crossfade ends, home leaves
        assertShown("Собираю ачивки и друзей", "Ур. 34", "5", "игр", "Друзья · 2", "Kira", "Max", "Го вечером в доту?", "⋮")

        rule.node("Главная").performClick()
        rule.waitFor("Друзья играют")
        rule.advance(1000) // the profile tab fades out
        rule.node("Kira").performClick()
        rule.waitFor("@kira")
        rule.advance(1000)
        assertShown("Мид или фид", "Ур. 49", "2", "игр", "Друзья · 2", "Жду реванш")
        assertFalse(rule.shown("⋮"))
    }
}
