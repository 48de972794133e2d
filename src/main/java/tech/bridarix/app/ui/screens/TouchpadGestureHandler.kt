/*
 * Turns raw pointer input on a touch surface into JSON input commands handed to onInput. Each
 * gesture, from first touch until every finger lifts, keeps its own counters. One-finger motion
 * becomes accelerated move events. Vertical two-finger motion becomes scroll steps. A still hold
 * becomes a held left button until release, and a short still touch becomes a left or right click.
 * A hold timer is launched on scope at first touch and cancelled once the finger travels or a
 * second finger lands. The ripple and vibration helpers give visual and haptic feedback.
 */
package tech.bridarix.app.ui.screens

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Конечный автомат жеста тачпада: тап = левый клик, тап 2 пальцами = правый,
 * долгое удержание = зажатие (drag), перемещение = курсор (с ускорением),
 * движение двух пальцев = прокрутка. События передаются через [onInput].
 */
internal class TouchpadGestureHandler(
    private val scope: CoroutineScope,
    private val onInput: (JsonObject) -> Unit,
    private val ripplePos: MutableState<Offset>,
    private val ripple: Animatable<Float, AnimationVector1D>,
    private val context: Context,
    private val sensitivity: Float,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
            awaitEachGesture {
                // requireUnconsumed = false lets a gesture start even when another handler has
                // already consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                val t0 = down.uptimeMillis
                var lastUp = t0
                // Path length in dp, adding |dx|+|dy| on every event, so moving back and forth
                // still adds up.
                var moved = 0f
                var dragging = false
                var lastPos = down.position
                // Signed vertical distance in dp, collected across events until it is big enough
                // for one scroll step.
                var scrollRem = 0f
                val density = this.density

                // Удержание без движения превращается в зажатие левой кнопки.
                val hold = scope.launch {
                    delay(480)
                    // Reads moved as it stands after 480 ms, so a finger that has travelled 10 dp
                    // or more by then gets no press.
                    if (moved < 10f) {
                        dragging = true
                        onInput(buildJsonObject { put("t", "down"); put("b", "left") })
                        touchpadShowRipple(scope, ripplePos, ripple, lastPos)
                        touchpadVibrate(context)
                    }
                }
                // Peak finger count for the whole gesture: once it reaches 2, a single remaining
                // finger no longer moves the cursor, and a tap counts as a right click.
                var maxFingers = 1

                while (true) {
                    val event = try {
                        awaitPointerEvent()
                    } catch (e: CancellationException) {
                        // Cut off mid-gesture: no hold presses later, and a held button is let go.
                        hold.cancel()
                        if (dragging) onInput(buildJsonObject { put("t", "up"); put("b", "left") })
                        throw e
                    }
                    val changes = event.changes
                    // Updated on every event, so after the final release event it holds the lift
                    // time used for the tap duration.
                    changes.firstOrNull()?.let { lastUp = it.uptimeMillis }
                    val active = changes.filter { it.pressed }
                    if (active.isEmpty()) break
                    maxFingers = max(maxFingers, active.size)

                    if (active.size >= 2) {
                        hold.cancel()
                        // Sum of the fingers' vertical deltas: two fingers each moving 4 px at
                        // density 2 give 4 dp.
                        val dy = active.map { it.position.y - it.previousPosition.y }.sum() / density
                        scrollRem += dy
                        // Scrolling also adds to moved, so a two-finger swipe of 12 dp or more is
                        // not taken as a right click.
                        moved += abs(dy)
                        // At 6 dp or more a step is sent scaled by 6, e.g. 6.5 dp becomes dy 39.
                        // Then the whole remainder is dropped rather than carried over.
                        if (abs(scrollRem) >= 6f) {
                            onInput(buildJsonObject { put("t", "scroll"); put("dy", (scrollRem * 6f).roundToInt()) })
                            scrollRem = 0f
                        }
                    } else if (maxFingers == 1) {
                        val c = active[0]
                        val dx = (c.position.x - c.previousPosition.x) / density
                        val dy = (c.position.y - c.previousPosition.y) / density
                        lastPos = c.position
                        moved += abs(dx) + abs(dy)
                        if (moved > 10f) hold.cancel()
                        if (dx != 0f || dy != 0f) {
                            // Acceleration grows with per-event distance: dx=3, dy=4 gives hypot 5
                            // and speed 1.2. From 50 dp per event on, it stays capped at 3.
                            val speed = min(3f, hypot(dx, dy) / 25f + 1f)
                            onInput(buildJsonObject {
                                put("t", "move")
                                put("dx", dx * sensitivity * speed)
                                put("dy", dy * sensitivity * speed)
                            })
                        }
                    }
                    // Consuming every change hides this gesture from other pointer handlers.
                    changes.forEach { it.consume() }
                }

                // Stops a pending hold when the touch ends within 480 ms.
                hold.cancel()
                val touchDuration = lastUp - t0
                if (dragging) {
                    onInput(buildJsonObject { put("t", "up"); put("b", "left") })
                } else if (touchDuration < 260 && moved < 12f) {
                    if (maxFingers == 1) {
                        onInput(buildJsonObject { put("t", "click"); put("b", "left") })
                        touchpadShowRipple(scope, ripplePos, ripple, lastPos)
                    } else if (maxFingers >= 2) {
                        onInput(buildJsonObject { put("t", "click"); put("b", "right") })
                        touchpadShowRipple(scope, ripplePos, ripple, lastPos)
                    }
                }
            }
    }
}

/**
 * Shows the touch ring at [at]: it snaps to 0 and animates back to 1 (hidden) over 350 ms, as the
 * Touchpad's own showRipple does.
 */
internal fun touchpadShowRipple(
    scope: CoroutineScope,
    ripplePos: MutableState<Offset>,
    ripple: Animatable<Float, AnimationVector1D>,
    at: Offset,
) {
    // Position is set first so the ring appears at the new spot before the animation starts.
    ripplePos.value = at
    scope.launch {
        // Snapping to 0 also interrupts a ring still animating from an earlier call.
        ripple.snapTo(0f)
        ripple.animateTo(1f, tween(350))
    }
}

/** A short 20 ms buzz; without a vibrator nothing happens. */
internal fun touchpadVibrate(context: Context) {
    // Without a vibrator service the cast gives null and the function returns.
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    // Any exception thrown by vibrate is swallowed, so feedback failures never reach the gesture
    // loop.
    runCatching {
        vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
