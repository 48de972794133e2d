package tech.bridarix.app.social

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.bridarix.app.AppRule
import tech.bridarix.app.account.profileMenu
import tech.bridarix.app.data.LumaSession
import tech.bridarix.stubs.Png
import java.io.File

/** Edit profile saves a new nick and bio, an owned shop frame and a picked avatar photo; a blank nick and leaving unsaved are held back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class EditProfileTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    /**
     * "Забрать +" marks home as loaded, and "Рамка" marks the editor as open.
     */
    private fun openEditor() {
        rule.launch(ready = "Забрать +")
        rule.profileMenu("Изменить профиль")
        rule.waitFor("Рамка")
    }

    private fun serverNick() = synchronized(rule.stubs.backend) { rule.stubs.backend.users[1]!!["nickname"]!!.jsonPrimitive.content }

    @Test
    fun saveNickBioFrameAndPhoto() {
        // Owning shop_fire is what lets its frame tile open.
        rule.stubs.backend.grant(1, "shop_fire")
        openEditor()
        // The shop frame's tile opens once the owned items have loaded.
        rule.waitUntil("an open «Пламя» tile") { runCatching { rule.tile("Пламя") }.isSuccess }
        rule.tile("Пламя").performClick()

        // The photo picker answers with an image file, as the system picker would.
        rule.node("Фото").performClick()
        rule.waitFor("Выбрать")
        rule.node("Выбрать").performClick()
        // A 640×480 image, with one colour on the left half and another on the right, is written
        // to the cache so a file Uri can point at it.
        val photo = File(rule.app.cacheDir, "pick.png").apply { writeBytes(Png.rgb(640, 480) { x, _ -> if (x < 320) 0xC04020 else 0x2040C0 }) }
        rule.scenario.onActivity {
            val shadow = shadowOf(it)
            // Answers the picker's started activity with RESULT_OK and the file's Uri, as the
            // system picker would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        // "Убрать" appears only once the picked photo has been accepted.
        rule.waitFor("Убрать")

        // The nick and bio fields live on the "О себе" tab.
        rule.node("О себе").performClick()
        rule.waitFor("Ник")
        rule.type("Ник", "Nova X")
        rule.type("О себе", "Новая строка о себе")
        rule.node("Сохранить").performClick()
        // A successful save closes the editor.
        rule.waitUntil("the editor closed") { !rule.shown("Изменить профиль") && !rule.shown("Сохранить") }

        val user = synchronized(rule.stubs.backend) { rule.stubs.backend.users[1]!! }
        fun field(k: String) = user[k]?.jsonPrimitive?.contentOrNull
        assertEquals("Nova X", field("nickname"))
        assertEquals("Новая строка о себе", field("bio"))
        assertEquals("shop_fire", field("avatarFrameId"))
        assertNotNull(field("avatarUrl"))
        // Fetches the uploaded bytes the avatar URL names, to check how the photo was prepared.
        val up = rule.stubs.backend.media(field("avatarUrl")!!)
        // The picked 640×480 photo went up prepared: a JPEG cropped square for the avatar.
        assertEquals("image/jpeg", up.type)
        val pic = BitmapFactory.decodeByteArray(up.body, 0, up.body.size)
        // The 640×480 source came back square, so the upload was cropped.
        assertEquals(pic.height, pic.width)
        val me = LumaSession.me!!
        // The signed-in user in LumaSession holds the same four values as the server.
        assertEquals(listOf("Nova X", "Новая строка о себе", "shop_fire", field("avatarUrl")), listOf(me.nickname, me.bio, me.avatarFrameId, me.avatarUrl))
        rule.waitFor("Nova X")
    }

    @Test
    fun blankNickIsRefusedAndLeavingAsksFirst() {
        openEditor()
        rule.node("О себе").performClick()
        // The "/500" counter shows only on the "О себе" tab, so it marks that tab as open.
        rule.waitFor("/500")
        rule.type("Ник", "   ")
        // Saving from another tab: the blank nick is refused here and the nick's tab comes back.
        rule.node("Рамка").performClick()
        // The counter's absence confirms the frame tab is shown before Save is pressed.
        rule.waitUntil("the frame tab") { !rule.shown("/500") }
        rule.node("Сохранить").performClick()
        rule.waitFor("Ник не может быть пустым")
        // After the refusal, the nick's tab is shown again.
        rule.waitFor("/500")

        rule.compose.onNodeWithContentDescription("Назад").performClick()
        rule.waitFor("Уйти без сохранения?")
        // "Остаться" closes the dialog and keeps the editor with its edits.
        rule.node("Остаться").performClick()
        rule.waitUntil("the dialog closed") { !rule.shown("Уйти без сохранения?") }
        assertTrue(rule.shown("Сохранить"))
        rule.compose.onNodeWithContentDescription("Назад").performClick()
        rule.waitFor("Уйти без сохранения?")
        rule.node("Уйти").performClick()
        rule.waitUntil("the editor closed") { !rule.shown("Сохранить") && !rule.shown("Изменить профиль") }
        // Leaving without saving keeps the old nick on the server and in the session.
        assertEquals("Nova", serverNick())
        assertEquals("Nova", LumaSession.me?.nickname)
    }
}
