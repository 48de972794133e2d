/*
 * Drives the friends screen as the signed-in user and checks each step both on screen and in the
 * session and backend state, so a screen that only looks right still fails.
 */
package tech.bridarix.app.social

import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.bridarix.app.AppRule
import tech.bridarix.app.data.LumaSession

/** The incoming request accepted (Orion becomes a friend), then search and «Добавить» sends a request to Vega. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class FriendsTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    @Test
    fun acceptRequestThenSearchAndAdd() {
        rule.launch(ready = "Забрать +")
        rule.node("Друзья").performClick()
        rule.waitFor("Заявки · 1")
        assertTrue(rule.shown("Orion") && rule.shown("Мои друзья · 2"))
        rule.node("Принять").performClick()
        // The friend count rising from 2 to 3 shows the accept round-trip has finished before
        // anything is checked.
        rule.waitFor("Мои друзья · 3")
        assertTrue(rule.shown("Orion") && !rule.shown("Заявки"))
        assertTrue(LumaSession.friends.any { it.username == "orion" })
        // Friendships are kept as unordered id sets, so this matches the pair whichever of the two
        // sent the request.
        assertTrue(setOf(1, 4) in rule.stubs.backend.friendships)

        rule.type("Поиск по нику…", "veg")
        rule.waitFor("Vega")
        rule.node("Добавить").performClick()
        rule.waitFor("Отправлено")
        assertTrue(rule.stubs.backend.requests.any { it.from == 1 && it.to == 5 })
    }
}
