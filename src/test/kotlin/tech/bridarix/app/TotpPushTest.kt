/*
 * Checks two app parts under Robolectric: the authenticator, which parses otpauth URIs or typed
 * keys into TotpEntry values, stores them under ids and computes codes from an id and a time in
 * milliseconds, and the push notifier, which turns PushMessageDto values into tagged
 * notifications. Each authenticator test calls init(app) first, then parse or manual, then add,
 * then code, since codes exist only for added ids. The notifier test creates the channels before
 * any show, then checks what the shadow NotificationManager kept after each call.
 */
package tech.bridarix.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.bridarix.app.data.api.PushMessageDto
import tech.bridarix.app.data.auth.LumaAuthenticator
import tech.bridarix.app.data.auth.TotpEntry
import tech.bridarix.app.push.PushNotifier
import tech.bridarix.stubs.AndroidKeyStore

/** The authenticator's codes (RFC 6238), its key parsing and storage; the push notifier's channels, dedupe and drops. */
@RunWith(RobolectricTestRunner::class)
class TotpPushTest {
    /**
     * One application context serves both the authenticator's storage and the notifier's system
     * services.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    init {
        AndroidKeyStore.install() // the authenticator keeps its keys encrypted under the keystore's key
    }

    /** RFC 6238's seeds ("1234567890" repeated to 20, 32 and 64 bytes) in Base32. */
    private val seed = "GEZDGNBVGY3TQOJQ"
    /**
     * mapOf keeps insertion order, so ids come out as SHA1, SHA256, SHA512, which is the order of
     * each list of expected codes below.
     */
    private val keys = mapOf(
        "SHA1" to seed.repeat(2),
        "SHA256" to seed.repeat(3) + "GEZA====",
        "SHA512" to seed.repeat(6) + "GEZDGNA=",
    )

    @Test
    fun totpCodesMatchRfc6238() {
        LumaAuthenticator.init(app)
        // The algorithm goes in lowercase and digits=8 matches the RFC vectors; the !! fails the
        // test at once if parse refuses a valid URI.
        val ids = keys.map { (alg, secret) ->
            val e = LumaAuthenticator.parse("otpauth://totp/RFC6238:$alg?secret=$secret&digits=8&algorithm=${alg.lowercase()}")!!
            LumaAuthenticator.add(e).id
        }
        // RFC 6238 Appendix B: time (s) → SHA1, SHA256, SHA512.
        val vectors = mapOf(
            59L to listOf("94287082", "46119246", "90693936"),
            1111111109L to listOf("07081804", "68084774", "25091201"),
            1111111111L to listOf("14050471", "67062674", "99943326"),
            1234567890L to listOf("89005924", "91819424", "93441116"),
            2000000000L to listOf("69279037", "90698825", "38618901"),
            20000000000L to listOf("65353130", "77737706", "47863826"),
        )
        // The vector times are in seconds and code takes milliseconds, hence t * 1000; first is
        // the code string, and the message names the time that failed.
        for ((t, codes) in vectors) assertEquals("t=$t", codes, ids.map { LumaAuthenticator.code(it, t * 1000)!!.first })
        // Seconds left in the 30 s step.
        assertEquals(1, LumaAuthenticator.code(ids[0], 59_999)!!.second)
        // Seconds left round up: at 59 999 ms, 0.001 s remains of the step from 30 to 60 s and
        // counts as 1, while 60 000 ms opens a new step with the full 30.
        assertEquals(30, LumaAuthenticator.code(ids[0], 60_000)!!.second)
        // An id that was never added gives null rather than throwing.
        assertNull(LumaAuthenticator.code("nope", 0))

        // Defaults: SHA1, 6 digits, 30 s; the issuer parameter wins over the label's prefix; no issuer → the account names it.
        val plain = LumaAuthenticator.parse("otpauth://totp/ACME:john@x.example?secret=${keys["SHA1"]}&issuer=Other")
        // The expected entry leaves digits, period and algorithm at their defaults, so parse must
        // fill in those same defaults when the URI omits them.
        assertEquals(TotpEntry("Other", "john@x.example", keys.getValue("SHA1")), plain)
        // Scheme and type match in any case, and a lowercase secret is stored in uppercase, as the
        // expected key shows; period=60 is carried over.
        assertEquals(TotpEntry("ACME", "john", keys.getValue("SHA1"), period = 60),
            LumaAuthenticator.parse("OTPAUTH://TOTP/ACME:john?secret=${keys["SHA1"]!!.lowercase()}&period=60"))
        // A label with no colon becomes the issuer, and the account is left empty.
        assertEquals(TotpEntry("john", "", keys.getValue("SHA1")), LumaAuthenticator.parse("otpauth://totp/john?secret=${keys["SHA1"]}"))
        val six = LumaAuthenticator.add(plain!!)
        // With 6 digits, the SHA1 code at 59 s is the last six digits of the RFC's 8-digit
        // 94287082, so "287082", with 1 s left.
        assertEquals("287082" to 1, LumaAuthenticator.code(six.id, 59_000))

        // Unusable URIs are refused.
        val ok = "otpauth://totp/A:b?secret=${keys["SHA1"]}"
        // Refused in order: a hotp type, a non-otpauth scheme, a missing or empty secret, a secret
        // with 1, 8, 9 or 0 (outside the Base32 alphabet), a one-letter secret, an unknown
        // algorithm, digits of 5, 9 or not a number (6 and 8 pass above), a period of zero or not
        // a number, and text that is no URI.
        for (u in listOf("otpauth://hotp/A:b?secret=GEZDGNBV", "https://totp/A:b?secret=GEZDGNBV", "otpauth://totp/A:b",
                "otpauth://totp/A:b?secret=", "otpauth://totp/A:b?secret=1890", "otpauth://totp/A:b?secret=A",
                "$ok&algorithm=MD5", "$ok&digits=5", "$ok&digits=9", "$ok&digits=six", "$ok&period=0", "$ok&period=x", "не ссылка")) {
            // The URI is the assertion message, so a failure names the input that parsed.
            assertNull(u, LumaAuthenticator.parse(u))
        }
    }

    @Test
    fun manualKeysAndReplacement() {
        LumaAuthenticator.init(app)
        // Issuer and account are trimmed; the key's spaces and newline are dropped and its letters
        // uppercased, which yields the SHA1 key.
        val e = LumaAuthenticator.manual(" Git ", " me ", "gezd gnbv gy3t qojq\ngezd gnbv gy3t qojq")
        assertEquals(TotpEntry("Git", "me", keys.getValue("SHA1")), e)
        // Empty, blank, non-Base32 and padding-only keys all give null.
        for (s in listOf("", "   ", "0189", "abc!", "====")) assertNull(s, LumaAuthenticator.manual("Git", "me", s))

        val first = LumaAuthenticator.add(e!!)
        val other = LumaAuthenticator.add(e.copy(account = "you"))
        // The same issuer and account (any case) replaces the stored key.
        val second = LumaAuthenticator.add(LumaAuthenticator.manual("GIT", "ME", seed)!!)
        // Replacing removes the old id: first no longer yields a code.
        assertNull(LumaAuthenticator.code(first.id, 0))
        // The replacement goes to the end of labels, after the untouched "you" entry.
        assertEquals(listOf(other.id, second.id), LumaAuthenticator.labels.map { it.id })
        // Stored: a fresh read gives the same keys and codes.
        LumaAuthenticator.init(app)
        // Re-running init reads the stored entries back in the same order with the same ids.
        assertEquals(listOf(other.id, second.id), LumaAuthenticator.labels.map { it.id })
        // The "you" entry still holds the SHA1 key, so it gives the same 287082 at 59 s as above.
        assertEquals("287082", LumaAuthenticator.code(other.id, 59_000)!!.first)
        // second's key isn't an RFC vector, so only the presence of a code is checked.
        assertNotNull(LumaAuthenticator.code(second.id, 59_000))
    }

    @Test
    fun pushNotifierChannelsDedupeAndDrops() {
        // Channels must exist before show, or the channel ids checked below would have nothing to
        // match.
        PushNotifier.createChannels(app)
        // The shadow records every posted notification by tag and id; all lookups here use id 1.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Every call shares one body text and defaults its link to "friends"; the tag decides
        // which notification a show replaces.
        fun show(type: String, title: String, tag: String, link: String = "friends") =
            PushNotifier.show(app, PushMessageDto(type, title, "текст", link, tag))

        show("friend_request", "Заявка в друзья", "a")
        // Without POST_NOTIFICATIONS granted, show posts nothing.
        assertEquals("no permission yet", 0, nm.allNotifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        show("wall", "", "a"); show("wall", "  ", "a")
        // An empty or whitespace-only title is dropped even with the permission.
        assertEquals("no title", 0, nm.allNotifications.size)

        // Type to expected channel; "daily" and the empty type both land in reminders.
        val channels = listOf(
            "friend_request" to "social", "friend_accept" to "social", "wall" to "social", "friend_playing" to "playing",
            "security" to "security", "approve" to "security", "daily" to "reminders", "" to "reminders",
        )
        // Unique tags t0..t7 and links user:0..user:7 keep each notification apart, so none
        // replaces another.
        channels.forEachIndexed { i, (type, _) -> show(type, "T$i", "t$i", "user:$i") }
        assertEquals(channels.map { it.second }, channels.indices.map { nm.getNotification("t$it", 1).channelId })
        // Indices 3 to 6 are friend_playing, security, approve and daily; the expected strings are
        // the values of Notification.CATEGORY_SOCIAL and CATEGORY_STATUS.
        assertEquals(listOf("social", "status", "status", "social"),
            listOf(3, 4, 5, 6).map { nm.getNotification("t$it", 1).category })
        // Each tag keeps its own link for the tap.
        assertEquals(channels.indices.map { "user:$it" }, channels.indices.map {
            // The shadow PendingIntent keeps the intent it wraps, so the link extra can be read
            // without firing it.
            shadowOf(nm.getNotification("t$it", 1).contentIntent).savedIntent.getStringExtra(PushNotifier.EXTRA_LINK)
        })

        // The same tag replaces its notification.
        show("friend_request", "Первая", "dup"); show("friend_request", "Вторая", "dup")
        // Two shows under the tag "dup" add only one notification: the eight above plus one.
        assertEquals(channels.size + 1, nm.allNotifications.size)
        // The later title wins.
        assertEquals("Вторая", nm.getNotification("dup", 1).extras.getString(Notification.EXTRA_TITLE))

        // Notifications switched off for the app: dropped.
        nm.setNotificationsEnabled(false)
        show("wall", "Запись", "off")
        // With the app's notifications off, show posts nothing under "off".
        assertNull(nm.getNotification("off", 1))
    }
}
