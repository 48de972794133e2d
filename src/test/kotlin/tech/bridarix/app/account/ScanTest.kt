/*
 * Walks the scanner through each input it routes: a typed code, a foreign URL, a login QR, another
 * Luma link and an otpauth key. After each screen it goes back to check that the scanner itself is
 * shown again.
 */
package tech.bridarix.app.account

import android.Manifest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.bridarix.app.AppRule

/** The scanner routes each QR kind and a typed code, and refuses what isn't one. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    @Test
    fun eachKindRoutes() {
        rule.grant(Manifest.permission.CAMERA)
        rule.launch(ready = "Nova")
        rule.openScanner()

        // Two letters fall short of the code's shape, so the format hint appears.
        rule.type("AB")
        rule.tap("Продолжить")
        rule.waitFor("Код выглядит так: LUMA-XXXX-XXXX")
        // Lowercase input is accepted and leads to the same login request as the login QR below.
        rule.type("k7q2-m9xd")
        rule.tap("Продолжить")
        rule.waitFor("«LAPTOP-NOVA» просит войти")
        rule.back()
        rule.waitFor("ИЛИ ВВЕДИТЕ КОД С ЭКРАНА ПК")

        // A link outside the Luma QR paths is refused on the scanner.
        rule.scanQr("https://example.org/hello")
        rule.waitFor("Это не QR Luma")
        rule.scanQr("https://qr.example/q/login/q7f3kd9p2m")
        rule.waitFor("«LAPTOP-NOVA» просит войти")
        rule.back()
        rule.waitFor("ИЛИ ВВЕДИТЕ КОД С ЭКРАНА ПК")

        rule.scanQr("https://qr.example/q/f/2")
        rule.waitFor("Мид или фид")
        rule.back()
        rule.waitFor("ИЛИ ВВЕДИТЕ КОД С ЭКРАНА ПК")

        // An otpauth QR offers to save the key and shows the account from the label.
        rule.scanQr("otpauth://totp/Steam:nova?secret=GEZDGNBVGY3TQOJQ&issuer=Steam")
        rule.waitFor("Сохранить код в Luma?")
        rule.waitFor("@nova")
    }
}
