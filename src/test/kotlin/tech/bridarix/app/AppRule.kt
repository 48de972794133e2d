package tech.bridarix.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.SessionStore
import tech.bridarix.stubs.AndroidKeyStore
import tech.bridarix.stubs.Stubs

/** The seed users' password (stubs/seed.json). */
const val PASSWORD = "luma2025"

/**
 * What the app tests share: fresh stand-ins of stubs/ on 127.0.0.1 and of the phone's keystore, the
 * app's "base_url" setting pointed at them, a saved sign-in of [signedInAs] (none when null), then [launch] starts
 * MainActivity through the real manifest. The splash and backdrop animate forever, so the Compose
 * clock only moves when [waitFor] / [advance] move it.
 */
class AppRule(private val signedInAs: String? = "nova") : TestRule {
    val compose = createEmptyComposeRule()
    lateinit var stubs: Stubs.Running
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: Context get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            stubs = Stubs.start()
            AndroidKeyStore.install()
            try {
                app.getSharedPreferences("luma_settings", Context.MODE_PRIVATE).edit()
                    .putString("base_url", stubs.baseUrl).commit()
                if (signedInAs != null) {
                    val r = runBlocking { LumaApi(stubs.baseUrl, SessionStore(app)).login(signedInAs, PASSWORD) }
                    check(r is ApiResult.Ok) { "seed sign-in failed: $r" }
                }
                compose.mainClock.autoAdvance = false
                base.evaluate()
            } finally {
                if (::scenario.isInitialized) scenario.close()
                stubs.stop()
            }
        }
    }, description)

    /** Starts MainActivity (with [intent] if given) and waits until [ready] is shown. */
    fun launch(ready: String, intent: Intent? = null): ActivityScenario<MainActivity> {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        waitFor(ready)
        return scenario
    }

    /** Moves the clock (network calls run meanwhile) until [condition] holds; 20 s at most. */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        repeat(200) {
            advance(100)
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("$what never came")
    }

    fun shown(text: String, substring: Boolean = true) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = waitUntil("«$text»") { shown(text) }

    fun advance(ms: Long) = compose.mainClock.advanceTimeBy(ms)

    /** The first node showing [text]. */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text, substring = substring).onFirst()
}
