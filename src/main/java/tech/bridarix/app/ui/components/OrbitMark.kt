package tech.bridarix.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import tech.bridarix.app.ui.theme.LumaColors

/**
 * Orbit parameter, in radians, where the ring begins and the spark sits at reveal 0. It also marks
 * the widest point of the ring's width taper.
 */
const val OrbitStart = 2.3f

private val Silver = listOf(
    Color(0xFFFFFFFF),
    Color(0xFFE2E2E8),
    Color(0xFFA9A9B2),
    Color(0xFF7D7D86),
)

private val RingFront = Color(0xFFF2F2F6)
private val RingBack = Color(0xFF8D8D96)

/**
 * Canvas drawing of a tilted orbital ring that encircles a silver letterform L, opening from a
 * single spark into a closed ellipse.
 *
 * Animatable inputs are `() -> Float` lambdas that are read ONLY inside [onDraw], so a driving
 * `InfiniteTransition` invalidates the draw phase only — the composable body (and the cached
 * [TextLayoutResult]) is never recomposed.
 *
 * @param reveal ring opening progress; 0..1, values outside are clamped.
 * @param letter silver letter fade-in. > 0 = visible; ≤ 0 = hidden.
 * @param shine passing-highlight progress across the L. In 0..1 draws the shine; else no shine.
 * @param comet spark head angle in orbit-parameter radians. NaN puts the head at the open end of
 * the ring and shows it only while the ring is opening.
 * @param glow center aura opacity. ≤ 0 = no aura.
 */
@Composable
fun OrbitMark(
    size: Dp,
    modifier: Modifier = Modifier,
    reveal: () -> Float = { 1f },
    letter: () -> Float = { 1f },
    shine: () -> Float = { -1f },
    comet: () -> Float = { Float.NaN },
    glow: () -> Float = { 0.4f },
) {
    // Body composes ONCE; animation values flow in as lambdas and are read in onDraw only, so a
    // driving InfiniteTransition invalidates the draw phase only (no recomposition).
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Shape the "L" at a font size of 0.66 × size.
    val letterLayout = remember(size, density) { measureL(textMeasurer, with(density) { (size * 0.66f).toSp().value }) }

    Canvas(
        modifier = modifier.size(size),
        onDraw = {
            drawOrbitMark(letterLayout, reveal(), letter(), shine(), comet(), glow())
        },
    )
}

private fun measureL(textMeasurer: TextMeasurer, sizeSp: Float): TextLayoutResult =
    textMeasurer.measure(
        text = "L",
        style = TextStyle(
            fontSize = sizeSp.sp,
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold,
        ),
    )

fun DrawScope.drawOrbitMark(
    glyph: TextLayoutResult,
    reveal: Float,
    letter: Float,
    shine: Float,
    comet: Float,
    glow: Float,
) {
    // --- Coordinates (R = shell radius) ---------------------------------------------------
    val r = size.minDimension / 2f
    val center = Offset(size.width / 2f, size.height / 2f)
    val orbitCenter = Offset(center.x, center.y + r * 0.1f) // orbit center sits 0.1R below the shell center
    val orbitRx = r * 0.92f
    val orbitRy = r * 0.24f
    // A −20° tilt in radians. cos and sin are computed once here and shared by every point on the
    // orbit.
    val tilt = -20f * (PI / 180f).toFloat()
    val cosT = cos(tilt)
    val sinT = sin(tilt)

    // --- Glow aura behind the letter ------------------------------------------------------
    if (glow > 0f) {
        val auraR = r * 1.15f
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    LumaColors.gold.copy(alpha = 0.20f * glow),
                    Color.White.copy(alpha = 0.05f * glow),
                    Color.Transparent,
                ),
                center = center,
                radius = auraR,
            ),
            radius = auraR,
            center = center,
        )
    }

    val revealClamped = reveal.coerceIn(0f, 1f)
    // For example, reveal 0.5 gives thetaMax = π, half the ring.
    val thetaMax = revealClamped * (2f * PI.toFloat()) // arc extent grows with reveal
    val stroke = r * 0.05f
    // With NaN the head rides the open end of the arc. At reveal 1 that is OrbitStart + 2π, the
    // same point as the start.
    val cometAngle = if (comet.isNaN()) OrbitStart + thetaMax else comet // opening spark position
    val segments = 160

    // --- Inner arc (back), painted before the front text/sweep ----------------------------
    drawInnerArc(
        reveal = reveal,
        scope = this, stroke = stroke, rx = orbitRx, ry = orbitRy, orbitCenter = orbitCenter,
        cosT = cosT, sinT = sinT, startAngle = 3.6f, endAngle = 5.4f, front = false,
    )

    // --- Outer arc: back sweep ------------------------------------------------------------
    for (i in 0 until segments) {
        // Back half goes before the letter so the glyph covers it; the front pass comes after.
        // Swapping the order breaks the occlusion.
        drawSegment(thetaMax, segments, stroke, cometAngle, this, orbitRx, orbitRy, orbitCenter, cosT, sinT, i, front = false)
    }

    // --- Letter with metallic gradient + one-shot shine sweep (hidden while invisible) ----
    if (letter > 0f) {
        // The letter rises into place. At letter 0.5 it sits 0.06R below center, and at 1 it is
        // centered.
        val topLeft = Offset(center.x - glyph.size.width / 2f, center.y - glyph.size.height / 2f + (1f - letter) * r * 0.12f)
        // Silver stops span 15%–85% of the glyph height. Above and below that the end colors hold.
        drawText(
            textLayoutResult = glyph,
            brush = Brush.verticalGradient(
                colors = Silver,
                startY = topLeft.y + glyph.size.height * 0.15f,
                endY = topLeft.y + glyph.size.height * 0.85f,
            ),
            topLeft = topLeft,
            alpha = letter.coerceIn(0f, 1f),
        )
        // Shine band that passes left→right exactly once over the letter.
        if (shine in 0f..1f) {
            val w = glyph.size.width.toFloat()
            // The band starts one glyph width left of the letter at shine 0 and ends 2w right of
            // its left edge at shine 1, so it enters and leaves fully.
            val bandCenterX = topLeft.x - w + shine * w * 3f
            val bandWidth = w * 0.7f
            drawText(
                textLayoutResult = glyph,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.9f),
                        Color.Transparent,
                    ),
                    start = Offset(bandCenterX, topLeft.y),
                    end = Offset(bandCenterX + bandWidth, topLeft.y + glyph.size.height),
                ),
                topLeft = topLeft,
                alpha = letter.coerceIn(0f, 1f),
            )
        }
    }

    // --- Outer arc: front sweep (occludes the letter) -------------------------------------
    for (i in 0 until segments) {
        drawSegment(thetaMax, segments, stroke, cometAngle, this, orbitRx, orbitRy, orbitCenter, cosT, sinT, i, front = true)
    }

    // --- Inner arc (front) ----------------------------------------------------------------
    drawInnerArc(scope = this, reveal = reveal, stroke = stroke, rx = orbitRx, ry = orbitRy, orbitCenter = orbitCenter, cosT = cosT, sinT = sinT, startAngle = 0.7f, endAngle = 2.0f, front = true)

    // --- Leading comet head (while opening, or at an explicit comet angle) ----------------
    if (reveal > 0f && (reveal < 1f || !comet.isNaN())) {
        // Shown only after reveal starts, and then while opening or when a comet angle is given.
        val head = pointOnOrbit(orbitRx, orbitRy, orbitCenter, cosT, sinT, cometAngle)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.95f),
                    LumaColors.gold.copy(alpha = 0.35f),
                    Color.Transparent,
                ),
                center = head,
                radius = stroke * 3.2f,
            ),
            radius = stroke * 3.2f,
            center = head,
        )
    }
}

/** Point at parameter [angle] on the tilted ellipse, with the radii scaled by [kx] and [ky]. */
private fun pointOnOrbit(
    rx: Float,
    ry: Float,
    orbitCenter: Offset,
    cosT: Float,
    sinT: Float,
    angle: Float,
    kx: Float = 1f,
    ky: Float = 1f,
): Offset {
    // Ellipse point in unrotated coordinates, then rotated by the tilt about orbitCenter.
    val lx = rx * kx * cos(angle)
    val ly = ry * ky * sin(angle)
    return Offset(
        orbitCenter.x + lx * cosT - ly * sinT,
        orbitCenter.y + lx * sinT + ly * cosT,
    )
}

/** Outer-ring segment `i`; draws only the front (y≥0) or back (y<0) half, breathing with depth. */
private fun drawSegment(
    thetaMax: Float,
    segments: Int,
    stroke: Float,
    cometAngle: Float,
    scope: DrawScope,
    rx: Float,
    ry: Float,
    orbitCenter: Offset,
    cosT: Float,
    sinT: Float,
    i: Int,
    front: Boolean,
) {
    // Each segment spans an equal share of thetaMax. At reveal 0 every segment collapses to the
    // point at OrbitStart.
    val t0 = OrbitStart + i.toFloat() * thetaMax / segments
    val t1 = OrbitStart + (i + 1f) * thetaMax / segments
    val mid = (t0 + t1) / 2f
    // sin(mid) ≥ 0 is the near half of the ellipse. The two passes split the segments between
    // them, so each is drawn exactly once.
    val isFront = sin(mid) >= 0f
    if (isFront != front) return
    // mid = OrbitStart gives 1, and mid = OrbitStart + π gives 0.
    val proximity = (cos(mid - OrbitStart) + 1f) / 2f // 1 = front … 0 = far back
    val width = stroke * (0.75f * proximity + 0.25f)  // back 25% → front 100%
    // Kotlin's % keeps the sign of the dividend, so a head behind mid gives a negative remainder;
    // the next line shifts it into 0..2π.
    val dDist = (cometAngle - mid) % (2f * PI.toFloat())
    val d = if (dDist < 0f) dDist + 2f * PI.toFloat() else dDist // distance behind the spark head
    // Whiteness fades linearly over 1.7 rad behind the head, e.g. d = 0.85 gives blend 0.5.
    // Segments just ahead of the head have d near 2π and get 0.
    val blend = (1f - d / 1.7f).coerceIn(0f, 1f)
    val base = if (front) RingFront else RingBack
    val color = lerp(base, Color.White, blend)
    with(scope) {
        drawLine(
            color = color.copy(alpha = if (front) 1f else 0.75f),
            start = pointOnOrbit(rx, ry, orbitCenter, cosT, sinT, t0),
            end = pointOnOrbit(rx, ry, orbitCenter, cosT, sinT, t1),
            strokeWidth = width * (1f + 0.5f * blend),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Fixed arc with sin < 0 for the back call and sin > 0 for the front call, so it layers like the
 * outer ring. Its opacity scales with reveal.
 */
private fun DrawScope.drawInnerArc(
    scope: DrawScope,
    reveal: Float,
    stroke: Float,
    rx: Float,
    ry: Float,
    orbitCenter: Offset,
    cosT: Float,
    sinT: Float,
    startAngle: Float,
    endAngle: Float,
    front: Boolean,
) {
    val p = reveal.coerceIn(0f, 1f)
    val n = 40
    with(scope) {
        repeat(n) { k ->
            val a = startAngle + (endAngle - startAngle) * k / n
            val b = startAngle + (endAngle - startAngle) * (k + 1) / n
            // Alpha follows a half sine across the arc, near 0 at both ends and peaking in the
            // middle.
            val depth = sin((k + 0.5f) * PI.toFloat() / n)
            drawLine(
                color = (if (front) RingFront else RingBack).copy(alpha = 0.55f * depth * p),
                start = pointOnOrbit(rx, ry, orbitCenter, cosT, sinT, a, kx = 0.84f, ky = 0.66f),
                end = pointOnOrbit(rx, ry, orbitCenter, cosT, sinT, b, kx = 0.84f, ky = 0.66f),
                strokeWidth = stroke * 0.28f,
                cap = StrokeCap.Round,
            )
        }
    }
}
