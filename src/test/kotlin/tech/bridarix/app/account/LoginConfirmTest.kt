package tech.bridarix.app.account

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.bridarix.app.AppRule

/** A PC login from its QR is refused with a wrong number, then approved with the right one. */
@RunWith(RobolectricTestRunner::class)
class LoginConfirmTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    @Test
    fun wrongThenRightNumber() {
        rule.grant(Manifest.permission.CAMERA)
        rule.launch(ready = "Nova")
        rule.openScanner()
        rule.scanQr("https://qr.example/q/login/q7f3kd9p2m")
        rule.waitFor("Это вы входите?")

        rule.type("12")
        rule.tap("Да, это я")
        rule.waitFor("Число не совпало")
        // A wrong number leaves the pending QR login on the backend, so a retry is still possible.
        assertEquals(1, rule.stubs.backend.qrLogins.size)
        rule.tap("Попробовать снова")
        rule.type("37")
        rule.tap("Да, это я")
        rule.waitFor("Вход подтверждён")
        rule.waitFor("«LAPTOP-NOVA» входит в ваш аккаунт")
        // The right number uses up the pending login and adds a session for user 1 under the PC's
        // device name.
        assertTrue(rule.stubs.backend.qrLogins.isEmpty())
        assertTrue(rule.stubs.backend.sessions.any { it.userId == 1 && it.deviceName == "LAPTOP-NOVA" })

        rule.tap("Готово")
        // Both conditions are needed: the confirmation must leave and home must show.
        rule.waitUntil("home") { !rule.shown("Вход подтверждён") && rule.shown("Nova") }
    }
}
