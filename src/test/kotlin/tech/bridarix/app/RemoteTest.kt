package tech.bridarix.app

import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The PC remote from home's «Пульт для ПК» against the stand-in PC: its state, a game
 * launched and closed, and the screen viewer showing the PC's TLS stream (each next frame on the
 * viewer's ack), sending it input, and stopping the stream when left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2600dp") // all of the remote on screen, no scrolling
class RemoteTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    private fun tap(text: String) {
        rule.waitFor(text)
        rule.node(text).performClick()
    }

    @Test
    fun commandsAndScreenViewer() {
        val pc = rule.stubs.pc
        rule.launch(ready = "Пульт для ПК")
        tap("Пульт для ПК")
        rule.waitFor("DESKTOP-LUMA")
        rule.waitFor("40%")
        assertTrue(rule.shown("в сети", substring = false))

        tap("Запустить") // the first of the PC's games
        rule.waitUntil("Dota 2 running on the PC") { pc.game?.toString()?.contains("Dota 2") == true }
        rule.waitFor("СЕЙЧАС ИДЁТ")

        tap("Показать экран")
        // Live only once a frame from the PC's TLS stream has been decoded.
        rule.waitFor("в эфире · напрямую с ПК")
        rule.waitUntil("frames after the first, each on an ack") { pc.stream.sent.get() >= 3 }
        tap("Esc")
        rule.waitUntil("Esc on the PC") { pc.stream.inputs.any { it.toString() == """{"t":"key","k":"esc"}""" } }

        rule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil("the PC's stream stopped") { !pc.stream.running }
        tap("Закрыть игру")
        rule.waitFor("Закрыть игру?")
        tap("Закрыть")
        rule.waitUntil("the game closed") { pc.game == null }
    }
}
