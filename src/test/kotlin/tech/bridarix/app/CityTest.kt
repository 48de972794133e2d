package tech.bridarix.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import tech.bridarix.app.ui.screens.CityBridge

/**
 * The City tab's WebView and its `LumaAndroid` bridge. JavaScript doesn't run here, so the
 * test posts the page's messages to the bridge the screen registered and reads what the app
 * evaluates back in the page.
 */
@RunWith(RobolectricTestRunner::class)
class CityTest {
    @get:Rule
    val rule = AppRule(signedInAs = "nova")

    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
    }

    private lateinit var web: ShadowWebView

    /** Posts [message] as the page would and waits for the reply that contains [mark]. */
    private fun post(message: String, mark: String): String {
        (web.getJavascriptInterface("LumaAndroid") as CityBridge).postMessage(message)
        rule.waitUntil("reply to $message") {
            shadowOf(Looper.getMainLooper()).idle() // the bridge's View.post
            web.lastEvaluatedJavascript.orEmpty().contains(mark) }
        return web.lastEvaluatedJavascript
    }

    @Test
    fun bridgeAnswersThePage() {
        rule.launch(ready = "Nova")
        rule.compose.onNodeWithContentDescription("Город").performClick()
        var view: WebView? = null
        rule.waitUntil("the city WebView") { rule.scenario.onActivity { view = find(it.window.decorView) }; view != null }
        web = shadowOf(view!!)
        assertEquals(rule.stubs.baseUrl + "/city/index.html", web.lastLoadedUrl)

        val init = post("""{"type":"ready"}""", "\"init\"")
        assertEquals(
            "window.__lumaDispatch && window.__lumaDispatch(" +
                """{"type":"init","online":true,"userId":"1","mediaBase":"${rule.stubs.baseUrl}"})""",
            init,
        )
        rule.waitUntil("the loader to go") { !rule.shown("Загрузка города…") }

        // An allowed path goes to the backend; others are refused before any request.
        val sparks = post("""{"type":"api","id":"a1","method":"GET","path":"/api/sparks"}""", "\"a1\"")
        assertTrue(sparks, sparks.contains(""""ok":true,"data":{"balance":120"""))
        for ((id, path) in listOf("a2" to "/api/me", "a3" to "/api/city/../me", "a4" to "/api/sparks?x=1")) {
            val r = post("""{"type":"api","id":"$id","method":"GET","path":"$path"}""", "\"$id\"")
            assertTrue(r, r.contains(""""ok":false,"status":403"""))
        }
        // An id that isn't a primitive is answered as a missing one, without a crash.
        val odd = post("""{"type":"api","id":{"n":5},"method":"GET","path":"/api/me"}""", "\"id\":\"\"")
        assertTrue(odd, odd.contains(""""ok":false,"status":403"""))

        // A page that a link opened on another site gets no answer, even for an allowed path.
        rule.scenario.onActivity { view!!.loadUrl("https://elsewhere.example/") }
        (web.getJavascriptInterface("LumaAndroid") as CityBridge).postMessage("""{"type":"api","id":"a6","method":"GET","path":"/api/sparks"}""")
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); rule.advance(100); Thread.sleep(50) }
        assertFalse(web.lastEvaluatedJavascript.contains("\"a6\""))
        rule.scenario.onActivity { view!!.loadUrl(rule.stubs.baseUrl + "/city/index.html") }

        (web.getJavascriptInterface("LumaAndroid") as CityBridge).postMessage("""{"type":"openProfile","userId":2}""")
        rule.waitFor("Мид или фид")
    }
}
