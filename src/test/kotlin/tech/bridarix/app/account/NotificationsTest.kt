package tech.bridarix.app.account

import android.Manifest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.bridarix.app.AppRule
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.ApiResult

/**
 * The per-type toggles are saved on the server; the test push says when the server knows
 * none of the user's phones, and reaches one once it does.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    private fun off() = runBlocking { (LumaSession.api.pushSettings() as ApiResult.Ok).value?.off?.toSet() }

    @Test
    fun togglesAndTestPush() {
        rule.grant(Manifest.permission.POST_NOTIFICATIONS)
        rule.launch(ready = "Nova")
        rule.profileMenu("Уведомления")
        rule.waitFor("Работают через соединение Luma")

        rule.tap("Записи на стене")
        rule.tap("Подколы от Luma")
        rule.waitUntil("wall and fun off") { off() == setOf("wall", "fun") }
        rule.tap("Записи на стене")
        rule.waitUntil("wall back on") { off() == setOf("fun") }

        // No phone linked to the push hub yet.
        rule.tap("Прислать тестовое")
        rule.waitFor("Сервер не знает этот телефон — нажмите «Переподключить»")

        val pushes = ArrayList<Pair<Int, JsonObject>>()
        rule.stubs.backend.push = { user, msg -> pushes += user to msg; 1 }
        rule.tap("Прислать тестовое")
        rule.waitFor("Отправили — должно прийти через пару секунд")
        assertEquals(1, pushes.single().first)
        assertEquals("test", pushes.single().second["type"]!!.jsonPrimitive.content)
    }
}
