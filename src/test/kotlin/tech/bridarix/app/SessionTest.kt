package tech.bridarix.app

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.SessionState

/** A saved sign-in is restored at start and the home screen loads the user's data. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    @Test
    fun savedSessionIsRestored() {
        rule.launch(ready = "Nova")
        assertEquals(SessionState.LoggedIn, LumaSession.state)
        assertEquals("nova", LumaSession.me?.username)
    }
}
