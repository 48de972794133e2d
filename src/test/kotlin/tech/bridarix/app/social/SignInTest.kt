/*
 * Walks the signed-out app through a refused login, a successful login and a logout, checking
 * after each that the session state, the stored tokens and the backend's session list agree with
 * the screen.
 */
package tech.bridarix.app.social

import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.bridarix.app.AppRule
import tech.bridarix.app.PASSWORD
import tech.bridarix.app.account.profileMenu
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.SessionState

/** Sign in through LoginScreen (a refused password first) and sign out from the profile's «⋮» menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class SignInTest {
    @get:Rule
    val rule = AppRule(signedInAs = null)

    @Test
    fun signInRefusedThenInThenOut() {
        rule.launch(ready = "Войти")
        rule.type("Логин", "nova")
        rule.type("Пароль", "wrong")
        rule.node("Войти").performClick()
        rule.waitFor("Неверный логин или пароль")
        assertEquals(SessionState.LoggedOut, LumaSession.state)
        // A refused login must leave no access token behind, not merely stay on the login screen.
        assertNull(LumaSession.session.accessToken)

        rule.type("Пароль", PASSWORD)
        rule.node("Войти").performClick()
        // Home with the seed data: the wall preview and the sparks balance.
        rule.waitFor("Го вечером в доту?")
        // Waiting for the balance as well as the wall text makes sure both parts of home have
        // loaded before the assertions below.
        rule.waitFor("120")
        assertEquals("nova", LumaSession.me?.username)
        assertTrue(rule.stubs.backend.sessions.any { it.userId == 1 && it.platform == "android" })

        rule.profileMenu("Выйти")
        rule.waitFor("Войти")
        assertEquals(SessionState.LoggedOut, LumaSession.state)
        // Checking the refresh token, not only the state, confirms that logout cleared the stored
        // credentials.
        assertNull(LumaSession.session.refreshToken)
        assertNull(LumaSession.me)
        // The server ended the phone's session too.
        assertTrue(rule.stubs.backend.sessions.none { it.userId == 1 && it.platform == "android" })
    }
}
