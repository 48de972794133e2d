package tech.bridarix.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import tech.bridarix.app.ui.theme.LumaColors

/** Goldverlauf des Luma-Logos. */
val LogoGold = listOf(Color(0xFFF6EBC4), LumaColors.gold, Color(0xFFC9A86A))

/**
 * Luma-Logomark; reicht [glow] und [shine] als Lambdas an [OrbitMark] weiter.
 *
 * @param shine Glanzwert; -1 ist der Standard.
 */
@Composable
fun LumaLogo(size: Dp, modifier: Modifier = Modifier, glow: Float = 0.6f, shine: Float = -1f) =
    OrbitMark(size = size, modifier = modifier, shine = { shine }, glow = { glow })

/* --- Hintergrund: Aurora + Sternenfeld --- */

/**
 * Ruhige animierte Aurora (drei radiale Verlaeufe, 24-Sekunden-Zyklus) und ein
 * funkelndes Sternenfeld (4-Sekunden-Zyklus), gezeichnet in einem Canvas.
 */
@Composable
fun AuroraBackdrop(
    modifier: Modifier = Modifier,
    accent: Color = LumaColors.defaultAccent,
    stars: Int = 70,
) {
    val inf = rememberInfiniteTransition(label = "aurora")
    val t by inf.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(24_000, easing = LinearEasing)),
        label = "time",
    )
    val tw by inf.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(4_000, easing = LinearEasing)),
        label = "twinkle",
    )

    // Sternenfeld: ein deterministischer Seed, damit es von Frame zu Frame stabil bleibt.
    val field =
        remember(stars) {
            // The fixed seed rebuilds the same layout whenever the field is remembered again;
            // adding or reordering draws below shifts every later star.
            val rnd = Random(7)
            ArrayList<Star>(stars).apply {
                repeat(stars) {
                    // The first two values are fractions of width and height; the third lies in
                    // [0.6, 2.0), the fourth is 1, 2 or 3.
                    add(Star(rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat() * 1.4f + 0.6f, rnd.nextInt(3) + 1f, rnd.nextFloat()))
                }
            }
        }

    // Paint order follows call order: nebulae first, stars over them, the fade rect over both.
    Canvas(modifier) {
        val w = size.width
        val h = size.height

        // Weicher radialer Lichtfleck um [cx, cy], der ins Transparente auslaeuft.
        fun blob(
            color: Color,
            cx: Float,
            cy: Float,
            r: Float,
            alpha: Float,
        ) {
            drawCircle(
                brush =
                    Brush.radialGradient(
                        listOf(color.copy(alpha = alpha), Color.Transparent),
                        center = Offset(cx, cy),
                        radius = r,
                    ),
                radius = r,
                center = Offset(cx, cy),
            )
        }
        // One full turn per 24 s cycle, so positions match when t restarts at 0; cos(ang * 2)
        // makes two turns.
        val ang = t * 2f * Math.PI.toFloat()

        // Drei langsam driftende Nebelwolken: Marken-Gold, Akzent, kuehles Blaugruen.
        blob(LumaColors.gold, w * (0.25f + 0.12f * sin(ang)), h * (0.16f + 0.05f * cos(ang * 2)), w * 0.85f, 0.2f, )
        blob(accent, w * (0.85f + 0.10f * cos(ang)), h * (0.28f + 0.06f * sin(ang)), w * 0.80f, 0.24f,)
        blob(
            Color(0xFF3D8A7E),
            w * (0.40f + 0.18f * sin(ang + 1.7f)),
            h * (0.52f + 0.05f * cos(ang + 0.6f)),
            w * 0.70f,
            0.14f,
        )

        // Funkelnde Sterne in den oberen drei Vierteln.
        for (s in field) {
            // Example: tw 0.5, speed 1.2, phase 0.9 gives (0.6 + 0.9) % 1 = 0.5, i.e. pi.
            val phase = ((tw * s.speed + s.phase) % 1f) * 2f * Math.PI.toFloat()
            // Alpha stays within 0.10 to 0.65; squaring keeps stars dim longer, e.g. sin 0 gives
            // 0.10 + 0.55 * 0.25 = 0.2375.
            val a = 0.10f + 0.55f * ((0.5f + 0.5f * sin(phase)).let { v -> v * v })
            // Base radius is scaled to pixels by density and pulses between 70% and 100%.
            val r = s.r * density * (0.7f + 0.3f * (0.5f + 0.5f * sin(phase)))
            drawCircle(Color.White.copy(alpha = a), r, Offset(s.x * w, s.y * h * 0.75f))
        }

        // Nach unten in die Hintergrundfarbe abblenden.
        drawRect(Brush.verticalGradient(listOf(Color.Transparent, LumaColors.bg.copy(alpha = 0.92f)), startY = h * 0.35f, endY = h))
    }
}

/** Звезда фона: доли ширины и высоты [x]/[y], радиус [r] в dp, скорость и фаза мерцания. */
private class Star(val x: Float, val y: Float, val r: Float, val speed: Float, val phase: Float)
