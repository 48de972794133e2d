package tech.bridarix.app.account

import android.Manifest
import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.bridarix.app.AppRule
import tech.bridarix.app.data.auth.LumaAuthenticator
import tech.bridarix.app.ui.components.AuthenticatorUnlock

/**
 * A key from an otpauth QR and one typed by hand show the RFC 6238 codes of their secrets;
 * the secrets are stored encrypted and read back; one removed stays removed when the keys are loaded
 * again. Robolectric's phone has no screen lock (DeviceAuth answers NotSecured), which lets the codes through.
 */
@RunWith(RobolectricTestRunner::class)
class AuthenticatorTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    /** The RFC 6238 code (SHA1, 6 digits, 30 s) of [secret] at [ms], spaced as shown. */
    private fun totp(secret: String, ms: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(ms / 30_000).array())
        val code = "%06d".format((ByteBuffer.wrap(h, h[19].toInt() and 15, 4).int and 0x7fffffff) % 1_000_000)
        return code.take(3) + " " + code.drop(3)
    }

    private fun waitCode(secret: String) = rule.waitUntil("code of $secret") {
        val now = System.currentTimeMillis()
        rule.shown(totp(secret, now), substring = false) || rule.shown(totp(secret, now - 30_000), substring = false)
    }

    @Test
    fun addFromQrAndKeyThenRemove() {
        rule.grant(Manifest.permission.CAMERA)
        rule.launch(ready = "Nova")
        rule.openScanner()
        // Base32 of the RFC 6238 test secret "12345678901234567890".
        rule.scanQr("otpauth://totp/Steam:nova?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Steam")
        rule.tap("Сохранить в Luma")
        rule.waitFor("Код сохранён!")
        waitCode("12345678901234567890")

        rule.tap("Открыть все коды")
        rule.tap("Добавить ключ вручную")
        rule.type("mzxw 6ytb oi")       // Base32 of "foobar"
        rule.tap("Добавить")
        rule.waitFor("Luma · @nova")
        waitCode("foobar")
        waitCode("12345678901234567890")

        // No secret lies in the preferences, and a fresh read gives the same codes.
        val stored = rule.app.getSharedPreferences("luma_authenticator", Context.MODE_PRIVATE).all.values.joinToString()
        for (plain in listOf("GEZDGNBV", "MZXW6YTBOI", "Steam")) assertFalse(plain, stored.contains(plain))
        val now = System.currentTimeMillis()
        val codes = LumaAuthenticator.labels.map { LumaAuthenticator.code(it.id, now) }
        LumaAuthenticator.init(rule.app)
        assertEquals(2, codes.filterNotNull().size)
        assertEquals(codes, LumaAuthenticator.labels.map { LumaAuthenticator.code(it.id, now) })

        rule.compose.onAllNodesWithContentDescription("Удалить").onFirst().click()
        rule.waitFor("Код «Steam» пропадёт с этого телефона.")
        rule.tap("Удалить")
        rule.waitUntil("Steam removed") { !rule.shown("Steam") }
        LumaAuthenticator.init(rule.app)
        assertEquals(listOf("Luma"), LumaAuthenticator.labels.map { it.issuer })
    }

    @Test
    fun expiredUnlockKeepsCodesClosed() {
        rule.launch(ready = "Nova")
        LumaAuthenticator.add(LumaAuthenticator.manual("Steam", "nova", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")!!)
        // An unlock that ended long ago (its setter is private to the app).
        val until = AuthenticatorUnlock::class.java.getDeclaredField("until\$delegate").apply { isAccessible = true }
        (until.get(null) as MutableLongState).longValue = 1L
        rule.profileMenu("Устройства и вход")
        // Frame by frame, the codes never show while the card comes up closed.
        repeat(200) {
            rule.compose.mainClock.advanceTimeByFrame()
            assertFalse(rule.shown("Steam · @nova"))
            if (rule.shown("Показать коды · 1")) return
        }
        throw AssertionError("the closed card never came")
    }
}
