package tech.bridarix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.bridarix.stubs.AndroidKeyStore
import tech.bridarix.stubs.Stubs
import java.io.File

/**
 * The start command (not a test: its name doesn't end in Test, so `mvn test` skips it):
 * `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the stand-ins of stubs/ (the keystore's too), points the app at them ("base_url"), launches
 * MainActivity under Robolectric, waits out the splash and saves what it shows to target/start.png. With
 * `-Dstart.signin=true` it then signs in as the seed user and saves the home screen to target/start-home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Native graphics abort the JVM when their first decode runs on an image-loading thread: decode once here first.
        val warm = File.createTempFile("warm", ".png")
        warm.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        BitmapFactory.decodeFile(warm.path)
        warm.delete()
        val stubs = Stubs.start()
        AndroidKeyStore.install()
        try {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("luma_settings", Context.MODE_PRIVATE)
                .edit().putString("base_url", stubs.baseUrl).commit()
            // The splash and the backdrop animate forever: time moves only when advanced here.
            rule.mainClock.autoAdvance = false
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            waitFor("Войти")
            shot(scenario, "start.png")
            if (System.getProperty("start.signin") == "true") {
                rule.onNodeWithText("Логин").performTextInput("nova")
                rule.onNodeWithText("Пароль").performTextInput("luma2025")
                rule.onNodeWithText("Войти").performClick()
                waitFor("Kira")
                shot(scenario, "start-home.png")
            }
        } finally {
            stubs.stop()
        }
    }

    /** Advances the clock (the app's network calls run meanwhile) until [text] is shown; 20 s at most. */
    private fun waitFor(text: String) {
        repeat(200) {
            rule.mainClock.advanceTimeBy(100)
            if (rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(100)
        }
        throw AssertionError("«$text» never appeared")
    }

    private fun shot(scenario: ActivityScenario<MainActivity>, name: String) {
        // A second more for the entrance animations and the pictures being fetched.
        repeat(10) { rule.mainClock.advanceTimeBy(100); Thread.sleep(100) }
        scenario.onActivity { activity ->
            val root: View = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target", name).apply { parentFile?.mkdirs() }
            out.outputStream().use { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            println("screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
        }
    }
}
