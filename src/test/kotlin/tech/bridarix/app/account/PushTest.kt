package tech.bridarix.app.account

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.bridarix.app.AppRule
import tech.bridarix.app.MainActivity
import tech.bridarix.app.PASSWORD
import tech.bridarix.app.data.api.SessionStore
import tech.bridarix.app.push.LumaLinkService
import tech.bridarix.app.push.PushManager

/**
 * Signed in, the link service holds the push hub; the backend's pushes become
 * notifications on their channels, a tap opens MainActivity where its link leads, and signing
 * out stops the service.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    /** A call to the backend stand-in as another client would make it. */
    private fun call(path: String, body: String, token: String?) =
        String(rule.stubs.backend.api("POST", path, { null }, body.toByteArray(), "application/json", token).body)

    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun pushesShowAndTapRoutes() {
        rule.grant(Manifest.permission.POST_NOTIFICATIONS)
        rule.launch(ready = "Nova")
        val app = shadowOf(rule.app as Application)
        val link = LumaLinkService::class.java.name
        rule.waitUntil("link service started") { app.peekNextStartedService()?.component?.className == link }
        val service = Robolectric.buildService(LumaLinkService::class.java, app.nextStartedService).create().startCommand(0, 1)
        try {
            // The test push reaches one device once the service's hub link is up.
            val nova = SessionStore(rule.app).accessToken
            rule.waitUntil("hub link") { call("/api/push/test", "", nova).contains("\"devices\":1") }
            val vega = Json.parseToJsonElement(call("/api/auth/login", """{"login":"vega","password":"$PASSWORD"}""", null))
                .jsonObject["accessToken"]!!.jsonPrimitive.content
            call("/api/friends/requests", """{"userId":1}""", vega)

            val nm = shadowOf(rule.app.getSystemService(NotificationManager::class.java))
            rule.waitUntil("both pushes") { nm.allNotifications.map { it.channelId }.containsAll(listOf("reminders", "social")) }
            val byChannel = nm.allNotifications.associateBy { it.channelId }
            assertEquals("Проверка уведомлений", title(byChannel["reminders"]!!))
            assertEquals("Заявка в друзья", title(byChannel["social"]!!))

            // The tap opens MainActivity, which goes to the friends tab with Vega's request.
            byChannel["social"]!!.contentIntent.send()
            val tap = app.nextStartedActivity
            assertEquals(MainActivity::class.java.name, tap.component?.className)
            rule.scenario.close()
            rule.launch(ready = "Заявки · 2", intent = tap)
            rule.waitFor("Vega")

            rule.profileMenu("Выйти")
            rule.waitFor("Войти")
            assertEquals(link, app.nextStoppedService?.component?.className)
            assertFalse(PushManager.linkWanted)
        } finally {
            service.destroy()
        }
    }
}
