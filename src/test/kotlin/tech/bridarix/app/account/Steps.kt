package tech.bridarix.app.account

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import org.robolectric.Shadows.shadowOf
import tech.bridarix.app.AppRule

/*
 * Steps the account tests share. Taps run the node's click action, so nodes below the fold of a
 * scrolling column needn't be scrolled to (performScrollTo hung here under the endless animations).
 */

fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

/** Waits for [text] and taps it. */
fun AppRule.tap(text: String) {
    waitFor(text)
    node(text).click()
}

/** Opens an item of the own profile's «⋮» menu. */
fun AppRule.profileMenu(item: String) {
    tap("Профиль")
    tap("⋮")
    tap(item)
}

/** Opens the scanner from home's scanner button. */
fun AppRule.openScanner() {
    compose.onNodeWithContentDescription("Сканировать QR").click()
    waitFor("ИЛИ ВВЕДИТЕ КОД С ЭКРАНА ПК")
}

/** The system Back, once the screen shown has finished sliding in, and until the one below is back. */
fun AppRule.back() {
    advance(1000)
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    advance(1000)
}

/** Grants runtime permissions to the app, as the user would have. */
fun AppRule.grant(vararg permissions: String) = shadowOf(app as Application).grantPermissions(*permissions)

/** Types [text] into the only text field shown (once the screens have done sliding), replacing what it held. */
fun AppRule.type(text: String) {
    advance(1000)
    compose.onNode(hasSetTextAction()).performTextReplacement(text)
}

/**
 * Hands [text] to the scanner's camera view as one decoded QR, as its decoder thread does; the
 * camera itself can't run here.
 */
fun AppRule.scanQr(text: String) {
    var view: BarcodeView? = null
    waitUntil("camera view") {
        scenario.onActivity { view = find(it.window.decorView) }
        view != null
    }
    val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
    scenario.onActivity { callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)) }
}

private fun find(v: View): BarcodeView? = v as? BarcodeView
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
