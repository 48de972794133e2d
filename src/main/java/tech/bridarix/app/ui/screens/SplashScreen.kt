/*
 * Plays a timed splash animation and hands control back through onFinished. A frame-clock
 * coroutine writes the milliseconds since the first frame into one state value. Every layer passes
 * that value through seg to turn its own time window into an eased progress from 0 to 1. The
 * Canvas paints a glow, drifting dust and a one-off shockwave, and the Column above it holds the
 * mark, the letters and the tagline. A separate coroutine calls the latest callback after 2000 ms,
 * whatever the animation has reached.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import tech.bridarix.app.ui.components.OrbitMark
import tech.bridarix.app.ui.components.OrbitStart
import tech.bridarix.app.ui.theme.LumaColors
import kotlinx.coroutines.delay

// Timing (мс).
private const val RingFrom = 120
/**
 * The ring reveal ends here, and the shine window and the comet both key off this same value.
 */
private const val RingTo = 1050
/**
 * The comet takes this many ms per turn once its speed has ramped up to full.
 */
private const val CometPeriod = 2400f

/**
 * This curve rises fast and settles slowly, and it is the default easing for seg.
 */
private val EaseOut = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
private val EaseInOut = CubicBezierEasing(0.45f, 0f, 0.25f, 1f)

/** Сегмент анимации: easing по доле пройденного времени сегмента [from, to]. */
private fun seg(t: Long, from: Int, to: Int, easing: Easing = EaseOut): Float =
    easing.transform(((t - from).toFloat() / (to - from)).coerceIn(0f, 1f))

/** Экран заставки. Через 2 c вызывает [onFinished]. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // LaunchedEffect(Unit) never restarts, so this keeps the delayed call pointing at the newest
    // callback passed in.
    val onFin by rememberUpdatedState(onFinished)
    // This value is read only inside the draw block, the graphicsLayer blocks and the lambdas
    // handed to OrbitMark, never in the composable body itself.
    var elapsed by remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        // The first frame's timestamp becomes zero, so the timeline starts at the first frame
        // rather than at composition. The loop below runs until the effect is cancelled.
        val start = withFrameMillis { it }
        while (true) withFrameMillis { elapsed = it - start }
    }
    LaunchedEffect(Unit) {
        // This delay does not depend on the frame clock, so the callback fires just as the tagline
        // window (1450 to 2000) ends.
        delay(2000)
        onFin()
    }

    // Пыль: детерминированно (сид 5).
    val dust = remember {
        // The fixed seed gives the same dust every run. Each mote gets x and y in [0,1), a radius
        // of 0.5 to 1.8 dp, a speed of 0.3 to 1.3 and a phase in [0,1).
        val r = Random(5)
        List(46) { Dust(r.nextFloat(), r.nextFloat(), 0.5f + r.nextFloat() * 1.3f, 0.3f + r.nextFloat(), r.nextFloat()) }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF050507)),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val t = elapsed
            // The glow and the shockwave share this centre, which sits at 43% of the height, above
            // the middle.
            val c = Offset(size.width / 2f, size.height * 0.43f)

            // 1) радиальная подсветка.
            val flash = seg(t, 200, 1200)
            // The gradient alphas scale with flash. At t=200 nothing shows, and from t=1200 the
            // inner stop holds alpha 0.9.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF2A2433).copy(alpha = 0.9f * flash),
                        Color(0xFF14121A).copy(alpha = 0.6f * flash),
                        Color.Transparent,
                    ),
                    center = c,
                    radius = size.minDimension * 0.85f,
                ),
                radius = size.minDimension * 0.85f,
                center = c,
            )

            // 2) пыль.
            val dustIn = seg(t, 0, 900)
            dust.forEach { d ->
                val tt = t / 1000f
                // Dust drifts up by 0.012·speed screen heights per second. Kotlin's % keeps the
                // dividend's sign, so the +1 and second % wrap it back into [0,1). With y=0.005,
                // speed=1 and tt=1, the value becomes -0.007, then 0.993, and the mote reappears
                // at the bottom.
                val y = ((d.y - 0.012f * tt * d.speed) % 1f + 1f) % 1f
                // Twinkle runs from 0.35 to 1.0 with a period of 1/speed seconds. After the 0.22
                // factor, a mote's alpha never exceeds 0.22.
                val a = 0.35f + 0.65f * ((sin((tt * d.speed + d.phase) * 2f * PI) + 1) / 2).toFloat()
                drawCircle(
                    Color.White.copy(alpha = a * 0.22f * dustIn),
                    d.r.dp.toPx(),
                    Offset(d.x * size.width, y * size.height),
                )
            }

            // 3) ударная волна.
            val shk = seg(t, 930, 1550)
            // The ring is drawn only while the wave is in progress. Its radius grows from 0.18 to
            // 0.63 of the shorter side, and its stroke thins from 3 dp + 0.5 px to 0.5 px as its
            // alpha fades.
            if (shk in 0.001f..0.999f) {
                drawCircle(
                    Color.White.copy(alpha = 0.22f * (1f - shk)),
                    radius = size.minDimension * (0.18f + 0.45f * shk),
                    center = c,
                    style = Stroke(width = 3.dp.toPx() * (1f - shk) + 0.5f),
                )
            }
        }

        // 4) знак + слово + таглайн поверх канваса.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The comet angle is NaN before RingTo. After that its speed ramps as 1 - e^(-x/450),
            // starting still and nearing one turn per 2400 ms, from a start angle of 2π + OrbitStart.
            // Comet alpha rises from 0.25 to 1.0 by 1300 ms, then falls to 0.65 by 2000 ms. The
            // sweep is -1 outside RingTo..RingTo+600.
            OrbitMark(
                size = 176.dp,
                modifier = Modifier.graphicsLayer {
                    // The mark grows from 86% to full size over the first 1100 ms.
                    val k = seg(elapsed, 0, 1100)
                    val s = 0.86f + 0.14f * k
                    scaleX = s; scaleY = s
                },
                reveal = { seg(elapsed, RingFrom, RingTo, EaseInOut) },
                letter = { seg(elapsed, 420, 1100) },
                shine = {
                    val t = elapsed
                    if (t in RingTo..(RingTo + 600L)) seg(t, RingTo, RingTo + 600, EaseInOut) else -1f
                },
                comet = {
                    val t = elapsed
                    if (t < RingTo) Float.NaN
                    else (((t - RingTo).toFloat()
                        .let { x -> x - (1f - kotlin.math.exp((-x / 450f).toDouble()).toFloat()) * 450f }) / CometPeriod + 1f) *
                        (Math.PI * 2).toFloat() + OrbitStart
                },
                glow = {
                    val t = elapsed
                    (0.25f + 0.75f * seg(t, 700, 1300)) - (0.35f * seg(t, 1300, 2000))
                },
            )
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                "LUMA".forEachIndexed { i, ch ->
                    Text(
                        ch.toString(),
                        modifier = Modifier.graphicsLayer {
                            // Each letter starts 70 ms after the previous one: L animates over
                            // 1050 to 1600 ms and A over 1260 to 1810 ms.
                            val k = seg(elapsed, 1050 + i * 70, 1600 + i * 70)
                            alpha = k
                            val o = (1f - k)
                            // At k=0, letter 0 sits 39 dp to the left and letter 3 sits 39 dp to
                            // the right. Both slide in to their places while rising 6 dp.
                            translationX = o * ((i - 1.5f) * 26.dp.toPx())
                            translationY = o * 6.dp.toPx()
                        },
                        color = Color(0xFFE9E9EE),
                        fontSize = 30.sp,
                        fontFamily = FontFamily.Default,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "твои игры · твои друзья · твой город",
                modifier = Modifier.graphicsLayer {
                    // This window ends at 2000 ms, the same moment the callback is due.
                    val k = seg(elapsed, 1450, 2000)
                    alpha = k
                    translationY = (1f - k) * 8.dp.toPx()
                },
                color = LumaColors.muted,
                fontSize = 13.sp,
            )
            // The Column is centred, so this empty space at the bottom lifts the visible group by
            // half its height, toward the canvas centre.
            Spacer(Modifier.height(72.dp))
        }
    }
}

/** Пылинка заставки: доли ширины и высоты [x]/[y], радиус [r] в dp, скорость дрейфа и фаза мерцания. */
private class Dust(val x: Float, val y: Float, val r: Float, val speed: Float, val phase: Float)
