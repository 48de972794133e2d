package tech.bridarix.app.account

import android.os.Build
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onFirst
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.bridarix.app.AppRule

/** Devices & sign-in lists the sessions, ends one, then all the others, on the server. */
@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    private fun novaSessions() = rule.stubs.backend.sessions.filter { it.userId == 1 }.map { it.deviceName }

    @Test
    fun endOneThenAllOthers() {
        rule.launch(ready = "Nova")
        rule.profileMenu("Устройства и вход")
        rule.waitFor("ГДЕ ВЫПОЛНЕН ВХОД · 3")
        rule.waitFor("DESKTOP-LUMA")
        rule.waitFor("Браузер на ноутбуке")

        // The first end button belongs to the first other session, the PC.
        rule.compose.onAllNodes(SemanticsMatcher("end session") {
            // The end buttons are matched by their click action's label, not by shown text.
            it.config.getOrNull(SemanticsActions.OnClick)?.label == "Завершить сеанс"
        }).onFirst().click()
        rule.waitFor("Завершить сеанс?")
        rule.tap("Завершить")
        rule.waitFor("«DESKTOP-LUMA» больше не в аккаунте")
        rule.waitFor("ГДЕ ВЫПОЛНЕН ВХОД · 2")
        // What remains is the laptop browser and this phone's own session, named after
        // Build.MODEL.
        assertEquals(listOf("Браузер на ноутбуке", Build.MODEL), novaSessions())

        rule.tap("Завершить все другие сеансы")
        rule.waitFor("Выйти на всех других устройствах?")
        rule.tap("Завершить")
        // Only one other session was left to end, so the count is 1.
        rule.waitFor("Завершено сеансов: 1")
        rule.waitFor("ГДЕ ВЫПОЛНЕН ВХОД · 1")
        assertEquals(listOf(Build.MODEL), novaSessions())
    }
}
