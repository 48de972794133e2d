package tech.bridarix.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import tech.bridarix.app.data.LibraryRepository
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.QrLink
import tech.bridarix.app.data.QrLinks
import tech.bridarix.app.data.api.PlayingDto
import tech.bridarix.app.data.api.PublicGameDto
import tech.bridarix.app.data.api.PublicLibraryDto
import tech.bridarix.app.data.api.SteamGameDto
import tech.bridarix.app.data.api.SteamProfileStatsDto
import tech.bridarix.app.data.api.UserDto
import tech.bridarix.app.data.catalog.Accents
import tech.bridarix.app.data.catalog.CosmeticSets
import tech.bridarix.app.data.catalog.Frames
import tech.bridarix.app.data.catalog.NickStyles
import tech.bridarix.app.data.catalog.ProfileLevel
import tech.bridarix.app.ui.screens.FrameBuffer
import tech.bridarix.stubs.Png
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The pure rules the jobs rest on: QR links, levels, the library merge, presence join and the catalog lookups. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun qrLinksParse() {
        fun p(s: String) = QrLinks.parse(s)
        // Each kind, under each of the three accepted prefixes (case-insensitive, trimmed).
        assertEquals(QrLink.Login("q7f3kd9p2m"), p("https://qr.example/q/login/q7f3kd9p2m"))
        assertEquals(QrLink.Friend(42), p(" http://qr.example/q/f/42/ "))
        assertEquals(QrLink.Code("K7Q2-M9XD"), p("QR.example/q/code/k7q2-m9xd"))
        // Round trip: the link that QrLinks.friend builds parses back to the same id.
        assertEquals(QrLink.Friend(7), p(QrLinks.friend(7)))
        val otp = "otpauth://totp/Luma:nova?secret=GEZDGNBV"
        // The otpauth URI is kept whole as the payload; only the outer spaces and newline are
        // trimmed.
        assertEquals(QrLink.Authenticator(otp), p("  $otp\n"))
        // A matched base with an unknown, empty or malformed path is Unknown, never a bare code.
        for (s in listOf("https://qr.example/q/ABCD1234", "https://qr.example/q/x/ABCD1234",
                "https://qr.example/q/login/", "qr.example/q/f/abc", "qr.example/q/")) {
            // The input is the assertion message, so a failure names the case.
            assertEquals(s, QrLink.Unknown, p(s))
        }
        // A matching path on another host is not read as a link.
        assertEquals(QrLink.Unknown, p("https://other.example/q/login/q7f3kd9p2m"))
        // Bare codes: upper-cased, spaces dropped, 4..32 chars, first a letter or digit.
        assertEquals(QrLink.Code("K7Q2-M9XD"), p("k7q2-m9xd"))
        assertEquals(QrLink.Code("K7Q2M9XD"), p("k7q2 m9xd"))
        assertEquals(QrLink.Code("ABCD"), p("abcd"))
        assertEquals(QrLink.Code("A".repeat(32)), p("a".repeat(32)))
        // Each input breaks one rule: 3 chars, 33 chars, a leading hyphen, an underscore, empty,
        // non-Latin letters.
        for (s in listOf("abc", "a".repeat(33), "-ABC", "AB_CD", "", "ключ")) assertEquals(s, QrLink.Unknown, p(s))
        // The same format check without building a link: the space is dropped, and "0---" passes
        // since only the first character must be a letter or digit.
        assertTrue(QrLinks.isCodeFormat("k7q2 m9xd") && QrLinks.isCodeFormat("0---"))
        assertFalse(QrLinks.isCodeFormat("-K7Q") || QrLinks.isCodeFormat("K7Q") || QrLinks.isCodeFormat("K".repeat(33)))
    }

    @Test
    fun profileLevel() {
        // Level n starts at (n-1)² hours, so 0 h is level 1 with the next level at 1 h.
        val zero = ProfileLevel.fromHours(0.0)
        assertEquals(1, zero.level); assertEquals(0.0, zero.progress, 0.0); assertEquals(1.0, zero.nextHours)
        assertEquals("Новичок", zero.tier.name); assertEquals(5, zero.nextTier?.fromLevel)
        // Negative hours fall back to level 1.
        assertEquals(1, ProfileLevel.fromHours(-3.0).level)
        // Exact squares start a level: 16 h reaches level 5 (a new tier) with no progress yet.
        assertEquals(4, ProfileLevel.fromHours(15.99).level)
        val five = ProfileLevel.fromHours(16.0)
        assertEquals(5, five.level); assertEquals(0.0, five.progress, 0.0); assertEquals("Игрок", five.tier.name)
        val six = ProfileLevel.fromHours(30.0)
        // Worked: level 6 starts at 25 h and level 7 at 36 h, so 30 h gives progress
        // (30-25)/(36-25) = 5/11.
        assertEquals(6, six.level); assertEquals(5.0 / 11, six.progress, 1e-9); assertEquals(36.0, six.nextHours)
        // One below the cap, the cap itself and beyond.
        val last = ProfileLevel.fromHours(9800.0)
        // Level 99 starts at 98² = 9604 h and the cap at 99² = 9801 h; it is already in the top
        // tier, so there is no next one.
        assertEquals(99, last.level); assertEquals(9801.0, last.nextHours); assertNull(last.nextTier)
        for (h in listOf(9801.0, 1e9)) {
            val max = ProfileLevel.fromHours(h)
            // At or past the cap, progress is pinned to 1.0 and there is no next threshold; 1e9 h
            // still stops at MAX_LEVEL.
            assertEquals(ProfileLevel.MAX_LEVEL, max.level); assertEquals(1.0, max.progress, 0.0)
            assertNull(max.nextHours); assertTrue(max.isMax); assertEquals("Бог игр", max.tier.name)
        }
        // Tier boundaries by level: 4 is still the first tier, 5, 17 and 18 each fall in a
        // different one, and 90 onward is the top tier; level 0 maps to the first tier.
        assertEquals(listOf("Новичок", "Новичок", "Игрок", "Любитель", "Энтузиаст", "Бог игр", "Бог игр"),
            listOf(0, 4, 5, 17, 18, 90, 1000).map { ProfileLevel.tierFor(it).name })
    }

    @Test
    fun libraryMerge() {
        LumaSession.init(ApplicationProvider.getApplicationContext())
        val base = LumaSession.backendUrl
        // Positional fields are title, hours, appId. "Alpha copy" repeats appId 10, and the two
        // "Loose" games have no appId.
        val lib = PublicLibraryDto(listOf(
            PublicGameDto("Alpha", 5.0, 10, bannerUrl = "/media/a.png", iconUrl = "/media/i.png", achievementsUnlocked = 3, achievementsTotal = 10,
                lastPlayedAt = "2025-01-01T03:00:00+03:00", isFavorite = true),
            PublicGameDto("Alpha copy", 5.0, 10),
            PublicGameDto("Beta", 2.0, 20, achievementsUnlocked = 9),
            PublicGameDto("Loose", 1.5, null, iconUrl = "http://cdn/x.png", achievementsUnlocked = 4, achievementsTotal = 0, lastPlayedAt = "вчера"),
            PublicGameDto("Loose two", 1.0, null, activityBannerUrl = "/media/act.png", achievementsUnlocked = 2, achievementsTotal = 5),
        ))
        // Steam's games sum to 600 + 60 + 90 = 750 min against a total of 810 min.
        val steam = SteamProfileStatsDto(linked = true, achievementsUnlocked = 50, totalMinutes = 810, games = listOf(
            SteamGameDto(10, "Alpha (Steam)", 600, 7, 12),   // more hours: hours taken, title/cover/achievements kept
            SteamGameDto(20, "Beta (Steam)", 60, 1, 4),      // fewer hours: only the missing achievements
            SteamGameDto(30, "Steam only", 90),              // missing: added with the Steam header
        ))
        val m = LibraryRepository.merge(lib, steam)
        val g = m.games.associateBy { it.title }
        // "Alpha copy" is gone: a second library entry with the same appId is dropped.
        assertEquals(setOf("Alpha", "Beta", "Steam only", "Loose", "Loose two"), g.keys)
        // Games without an appId come last, in library order.
        assertEquals(listOf("Loose", "Loose two"), m.games.takeLast(2).map { it.title })
        g.getValue("Alpha").run {
            // 600 Steam minutes = 10 h beat the library's 5 h; 2025-01-01T03:00+03:00 is midnight
            // UTC, 1735689600000 ms; a relative banner gets the backend prefix.
            assertEquals(10.0, hours, 0.0); assertEquals("3/10", achievements); assertEquals("$base/media/a.png", coverUrl)
            assertEquals(1735689600000L, lastPlayedMillis); assertTrue(isFavorite)
        }
        g.getValue("Beta").run {
            // 60 min = 1 h is below 2 h, so library hours stay; 9 unlocked with no total is
            // replaced by Steam's 1/4, and with no art of its own the cover is the Steam header.
            assertEquals(2.0, hours, 0.0); assertEquals("1/4", achievements); assertEquals(LibraryRepository.steamHeader(20), coverUrl)
        }
        // 90 min = 1.5 h; Steam gave no achievement counts, so there is no text.
        g.getValue("Steam only").run { assertEquals(1.5, hours, 0.0); assertNull(achievements); assertEquals("$base/media/steam/30/art/header", coverUrl) }
        // A total of 0 gives no achievement text, an unparseable date gives no time, and an
        // absolute icon URL is used as is.
        g.getValue("Loose").run { assertNull(achievements); assertNull(lastPlayedMillis); assertEquals("http://cdn/x.png", coverUrl) }
        // With no banner or icon, the activity banner is the cover, prefixed like other relative
        // paths.
        assertEquals("$base/media/act.png", g.getValue("Loose two").coverUrl)
        assertEquals("2/5", g.getValue("Loose two").achievements)
        // Steam's 810 min exceed its games' 750 min: one untracked hour joins the total.
        assertEquals(10 + 2 + 1.5 + 1.5 + 1 + 1.0, m.hours, 1e-9)
        // Unlocked achievements: loose games' own (4 + 2) plus Steam's total; appId games count only through Steam.
        assertEquals(56, m.achievements)

        // Unlinked Steam adds nothing; a Steam total below its games' sum never lowers the total.
        val alone = LibraryRepository.merge(lib, steam.copy(linked = false))
        assertEquals(listOf(5.0, 2.0, 1.5, 1.0), alone.games.map { it.hours }.sortedDescending())
        // 5 + 2 + 1.5 + 1 = 9.5 h, and only the loose games' 4 + 2 achievements count.
        assertEquals(9.5, alone.hours, 1e-9); assertEquals(6, alone.achievements)
        // Alpha keeps 3/10; Beta's 9 with no total gives no text.
        assertEquals(listOf("3/10", null), alone.games.filter { it.steamAppId != null }.sortedBy { it.steamAppId }.map { it.achievements })
        // A Steam total of 0 adds nothing: the sum stays 16 h (written 10 + 2 + 1.5 + 2.5).
        assertEquals(10 + 2 + 1.5 + 2.5, LibraryRepository.merge(lib, steam.copy(totalMinutes = 0)).hours, 1e-9)
    }

    @Test
    fun joinPlayingKeepsFriendsInServerOrder() {
        val friends = listOf(UserDto(id = 5, nickname = "Vega"), UserDto(id = 2, nickname = "Kira"))
        // The result follows the playing list's order; user 99 is no friend and is dropped, and a
        // friend playing two games appears twice.
        val now = LumaSession.joinPlaying(friends, listOf(
            PlayingDto(2, "Dota 2", 570, "2025-11-03T21:00:00+03:00"),
            PlayingDto(99, "Stranger's game"),
            PlayingDto(5, "Hades", null, "недавно"),
            PlayingDto(5, "Celeste"),
        ))
        assertEquals(listOf("Kira" to "Dota 2", "Vega" to "Hades", "Vega" to "Celeste"), now.map { it.nickname to it.game })
        // 2025-11-03T21:00+03:00 is 18:00 UTC, 1762192800000 ms; "недавно" and a missing time both
        // give null.
        assertEquals(listOf(1762192800000L, null, null), now.map { it.sinceMillis })
        assertEquals(570, now[0].steamAppId)
        // The avatar colour is derived from the user id.
        assertEquals(LumaSession.avatarColorFor(5), now[1].avatarColor)
        assertTrue(LumaSession.joinPlaying(emptyList(), listOf(PlayingDto(2, "Dota 2"))).isEmpty())
    }

    @Test
    fun catalogLookups() {
        val default = Color(0xFFE8D9A8)
        // Null, blank, unknown and upper-case plain keys all give the default colour, unlike set
        // ids below.
        for (id in listOf(null, "", " ", "nope", "BLUE")) assertEquals("$id", default, Accents.color(id))
        assertEquals(Color(0xFF5B8CFF), Accents.color("blue"))
        // A cosmetic set's id (any case, any prefix) gives the set's accent.
        assertEquals(Color(0xFF7DD3FC), Accents.color("set_ice"))
        assertEquals(Color(0xFF7DD3FC), Accents.color("SET_ICE"))
        // An id without the set_ prefix also resolves to its set's accent.
        assertEquals(Color(0xFFB98CFF), Accents.color("rune_ring"))

        // Lookup ignores case but needs the full id: "ice" alone is not found.
        for (id in listOf(null, "", "nope", "ice")) assertNull("$id", CosmeticSets.get(id))
        assertEquals("shop_roses", CosmeticSets.get("Shop_Roses")?.id)
        // Reduces a parsed variant to (set id, number) for comparison.
        fun v(s: String?, max: Int) = CosmeticSets.parseVariant(s, max)?.let { (set, n) -> set.id to n }
        assertEquals("set_ice" to 3, v("set_ice:3", 3))
        assertEquals("set_ice" to 2, v("SET_ICE:2", 2))
        // The number must be within 1..max: with max 2, 0 and 3 are refused, as are a missing,
        // empty or non-numeric number and a missing or unknown set.
        for (s in listOf(null, "set_ice", ":1", "set_ice:0", "set_ice:3", "set_ice:x", "set_ice:", "nope:1")) assertNull("$s", v(s, 2))

        assertEquals("gold", NickStyles.get("nick:gold")?.key)
        assertEquals("gold", NickStyles.get("NICK:Gold")?.key)
        // The "nick:" prefix is required; a bare key is not found.
        for (s in listOf(null, "", "gold", "nick:", "nick:nope")) assertNull("$s", NickStyles.get(s))

        // Null and empty both map to the no-frame entry.
        assertEquals("Без рамки", Frames.get(null)?.name)
        assertEquals("Без рамки", Frames.get("")?.name)
        assertEquals("Пламя", Frames.get("shop_fire")?.name)
        // Frame ids are case-sensitive, unlike set ids.
        assertNull(Frames.get("SHOP_FIRE")); assertNull(Frames.get("nope"))
    }

    @Test
    fun frameBufferDecode() {
        // As on a device: bytes that are no image decode to nothing (Robolectric's legacy decoder invents a 100×100 bitmap).
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val fb = FrameBuffer()
        // The pool, read to check that a new frame never lands in the slot of the one on screen.
        val pool = FrameBuffer::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(fb) as Array<*>
        val jpeg = ByteArrayOutputStream().also { out ->
            ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 6) for (y in 0 until 4) setRGB(x, y, 0x0000FF) }, "jpg", out)
        }.toByteArray()
        // Red, green, a 6×4 JPEG, then red again: sizes change between frames, so each decode must
        // fit whatever slot it gets.
        val frames = listOf(Png.rgb(4, 3) { _, _ -> 0xFF0000 }, Png.rgb(4, 3) { _, _ -> 0x00FF00 }, jpeg, Png.rgb(4, 3) { _, _ -> 0xFF0000 })
        var prev: Bitmap? = null
        for ((i, f) in frames.withIndex()) {
            assertTrue("frame $i", fb.decode(f))
            val front = fb.front!!
            // The front bitmap always takes the size of the frame just decoded.
            assertEquals(if (f === jpeg) 6 to 4 else 4 to 3, front.width to front.height)
            if (prev != null) {
                assertTrue(front !== prev)
                // The new front is a different bitmap from the previous one, and each sits in the
                // pool exactly once, so decoding never writes into the bitmap on screen.
                assertEquals(1, pool.count { it === prev }); assertEquals(1, pool.count { it === front })
            }
            prev = front
        }
        // The last frame was red, read back as opaque ARGB 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), prev!!.getPixel(1, 1))
        // Garbage (or nothing) is refused and the shown frame stays.
        for (bad in listOf("не кадр, а текст".toByteArray(), ByteArray(0))) {
            // A refused decode returns false and leaves the same bitmap in front.
            assertFalse(fb.decode(bad)); assertTrue(fb.front === prev)
        }
        assertTrue(fb.decode(jpeg))
        val blue = fb.front!!.getPixel(2, 2)
        // JPEG is lossy, so blue is checked by range: blue channel above 200, red below 60.
        assertTrue(Integer.toHexString(blue), (blue and 0xFF) > 200 && (blue shr 16 and 0xFF) < 60)
    }
}
