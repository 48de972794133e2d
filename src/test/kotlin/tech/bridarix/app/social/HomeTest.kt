package tech.bridarix.app.social

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.bridarix.app.AppRule
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.ApiResult

/** Pull to refresh and the error card's retry pick up the server's changes; the daily claim grows the balance once, a second is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class HomeTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    private fun serverBalance() = (runBlocking { LumaSession.api.sparks() } as ApiResult.Ok).value.balance

    @Test
    fun pullToRefreshAndDailyClaim() {
        rule.launch(ready = "Забрать +40")
        val backend = rule.stubs.backend
        fun serverNick(nick: JsonElement) = synchronized(backend) { backend.users[1] = JsonObject(backend.users[1]!! + ("nickname" to nick)) }
        // A pull whose profile read fails shows the error card; its «Повторить» reads again.
        serverNick(JsonObject(emptyMap()))
        rule.node("ИСКРЫ").performTouchInput { swipe(center, center + Offset(0f, 900f), 400) }
        rule.waitFor("Сервер ответил непонятно")
        serverNick(JsonPrimitive("Nova Prime"))
        rule.node("Повторить").performClick()
        rule.waitFor("Nova Prime")
        assertFalse(rule.shown("Сервер ответил непонятно"))

        rule.node("Забрать +40").performClick()
        rule.waitFor("Забрано")
        assertTrue(rule.shown("160", substring = false))
        assertEquals(160, LumaSession.sparks?.balance)
        assertEquals(160, serverBalance())

        // The same day's second claim: the server refuses with its message and nothing is added.
        val refused = runBlocking { runCatching { LumaSession.claimDaily() } }.exceptionOrNull()
        assertEquals("Сегодня искры уже забраны — приходите завтра", refused?.message)
        assertEquals(160, LumaSession.sparks?.balance)
        assertEquals(160, serverBalance())
        rule.advance(500)
        assertTrue(rule.shown("Забрано") && rule.shown("160", substring = false))
    }
}
