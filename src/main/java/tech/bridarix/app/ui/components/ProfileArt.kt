/*
 * Draws profile cosmetics in Compose: remote images, avatars with a colour ring or a PNG frame,
 * styled nicknames with a badge, and a level pill and bar. FramedAvatar looks the frame up in
 * Frames. A frame without an image draws AvatarCircle plus FrameRing. A frame with an image loads
 * its sheet, advances a frame index on the frame clock and stacks FrameImageLayer and AvatarCircle
 * in an order set by behind or behindCap. StyledNick turns a style id into a NickPaint through
 * paintFor, and NickText builds its brush from StripesBrush, FlowBrush or SweepBrush.
 * CosmeticBadge follows the nick only when hasBadge agrees. Every animation runs only while its
 * animated flag is true.
 */
package tech.bridarix.app.ui.components

import android.graphics.Rect
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.catalog.AchBadges
import tech.bridarix.app.data.catalog.CosmeticSets
import tech.bridarix.app.data.catalog.FrameDef
import tech.bridarix.app.data.catalog.FrameImage
import tech.bridarix.app.data.catalog.Frames
import tech.bridarix.app.data.catalog.LevelInfo
import tech.bridarix.app.data.catalog.NickLook
import tech.bridarix.app.data.catalog.NickStyles
import tech.bridarix.app.data.catalog.hex
import tech.bridarix.app.data.images.RemoteImages
import tech.bridarix.app.data.images.rememberRemoteImage
import tech.bridarix.app.data.images.rememberRemoteRegion
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/**
 * Shows the bitmap held by rememberRemoteImage stretched over the Box, or the placeholder while
 * that state holds no bitmap. maxSide is passed through unchanged.
 */
@Composable
fun RemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    maxSide: Int = 0,
    contentScale: ContentScale = ContentScale.Crop,
    placeholder: @Composable () -> Unit = {},
) {
    // The state is read inside the Box, so the Image replaces the placeholder by recomposition
    // once the load finishes.
    val bmp = rememberRemoteImage(url, maxSide)
    Box(modifier) {
        val image = bmp.value
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = contentScale,
                filterQuality = FilterQuality.High,
            )
        } else {
            placeholder()
        }
    }
}

/** Как RemoteImage, но перебирает варианты URL, пока один не загрузится. */
@Composable
fun RemoteImageAny(
    urls: List<String>,
    modifier: Modifier = Modifier,
    maxSide: Int = 0,
    contentScale: ContentScale = ContentScale.Crop,
    colorFilter: ColorFilter? = null,
    alpha: Float = 1f,
    placeholder: @Composable () -> Unit = {},
) {
    // Синхронно берём из кэша — плитки мгновенно; только промахи уходят в корутину.
    val initial = urls.firstNotNullOfOrNull { RemoteImages.cached(it, maxSide) }
    // The state is keyed on initial, urls and maxSide, so a change to any of them restarts the
    // producer. The cache lookup above runs on every composition, which lets a cached tile show in
    // the first frame without waiting for the coroutine.
    val bmp = produceState(initial, urls, maxSide) {
        // A new URL list starts from its own cached bitmap, not the last list's; nothing is
        // loaded while a bitmap is already held.
        value = initial
        if (value != null) return@produceState
        // Loads are tried one at a time in list order and stop at the first non-null bitmap. If
        // every load returns null, the value stays null and the placeholder remains.
        value = urls.firstNotNullOfOrNull { RemoteImages.load(it, maxSide) }
    }
    Box(modifier) {
        val image = bmp.value
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = contentScale,
                alpha = alpha,
                colorFilter = colorFilter,
                filterQuality = FilterQuality.High,
            )
        } else {
            placeholder()
        }
    }
}

/**
 * size is the avatar diameter, and the Box is exactly that size. A PNG frame can draw past it (see
 * frameOverflow), while a ring frame stays inside it.
 */
@Composable
fun FramedAvatar(
    avatarUrl: String?,
    frameId: String?,
    name: String?,
    size: Dp,
    fallback: Color,
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    avatarBitmap: ImageBitmap? = null,
) {
    val frame = Frames.get(frameId)
    val image = frame?.image
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        if (image == null) {
            // Цветная рамка без картинки: кольцо по краю, аватар чуть
            // меньше внутри, чтобы не перекрывать кольцо.
            val ring = frame != null && frame.ring.isNotEmpty()
            // Worked case for size 100dp: the inset is 14dp, so the avatar is 86dp with radius 43.
            // FrameRing's stroke is 6dp wide with its outer edge at radius 50, so its inner edge
            // sits at 44, leaving a 1dp gap.
            val inset = if (ring) size * 0.07f * 2f else 0.dp
            AvatarCircle(avatarUrl, name, fallback, size - inset, avatarBitmap)
            // Box children draw in order, so the ring is painted over the avatar's edge.
            if (ring) FrameRing(frame, size, animated)
            // Returning here keeps the ring path from reaching the PNG sheet loading below.
            return@Box
        }
        // PNG-рамка: без анимации у анимированной грузится только первый кадр листа,
        // иначе — весь лист, кадры перебираются по fps.
        val firstFrameOnly = !animated && image.isAnimated
        // The region is the top-left frameSize square of the sheet, capped at 256px. The full
        // sheet is loaded with no size cap.
        val sheet = if (firstFrameOnly) rememberRemoteRegion(image.url, Rect(0, 0, image.frameSize, image.frameSize), 256)
            else rememberRemoteImage(image.url)
        // The counter is remembered per image, so a new image starts again at frame 0.
        val frameIndex = remember(image) { mutableIntStateOf(0) }
        if (animated && image.isAnimated) {
            // The effect is keyed on image, so a new image restarts the clock. It stops when
            // animated turns false or the avatar leaves composition.
            LaunchedEffect(image) {
                // Time is measured from the first frame, so the cycle always begins at frame 0.
                // Example: fps 12, frames 24 and 2500ms elapsed give 30, and 30 % 24 = 6.
                val start = withFrameMillis { it }
                while (true) {
                    withFrameMillis { t ->
                        frameIndex.intValue = (((t - start) * image.fps / 1000.0).toLong() % image.frames).toInt()
                    }
                }
            }
        }
        // While the sheet is still loading, the frame layers are skipped but the avatar is still
        // drawn.
        val sheetBmp = sheet.value
        // behindCap: рамка позади аватара и ещё раз поверх с вырезанным верхом.
        // behind: PNG целиком позади аватара. default: аватар снизу, рамка поверх.
        if (image.behind) {
            if (sheetBmp != null) FrameImageLayer(image, sheetBmp, frameIndex.intValue, firstFrameOnly, size, cutAvatarTop = false)
            AvatarCircle(avatarUrl, name, fallback, size, avatarBitmap)
        } else if (image.behindCap) {
            // Both copies get the same bitmap and index, so the back layer and the cut front layer
            // always show the same animation frame.
            if (sheetBmp != null) FrameImageLayer(image, sheetBmp, frameIndex.intValue, firstFrameOnly, size, cutAvatarTop = false)
            AvatarCircle(avatarUrl, name, fallback, size, avatarBitmap)
            if (sheetBmp != null) FrameImageLayer(image, sheetBmp, frameIndex.intValue, firstFrameOnly, size, cutAvatarTop = true)
        } else {
            AvatarCircle(avatarUrl, name, fallback, size, avatarBitmap)
            if (sheetBmp != null) FrameImageLayer(image, sheetBmp, frameIndex.intValue, firstFrameOnly, size, cutAvatarTop = false)
        }
    }
}

/** Насколько PNG-рамка выходит ЗА диаметр аватара (дп, с каждой стороны) — 0 для рамок
 *  без image (их кольцо живёт внутри size). Чтобы Box вызывающего можно было раздвинуть
 *  на эту величину и рамка не обрезалась. */
fun frameOverflow(frameId: String?, avatarSize: Dp): Dp {
    // Unknown ids and ring frames return 0. Example: avatar 100dp, avatarScale 0.8 and offsetX
    // ±0.05 give a box of 125dp, so (125−100)/2 + 5 = 17.5dp. An avatarScale above 1 makes the box
    // smaller than the avatar, and the coerce then clamps the result to 0.
    val image = Frames.get(frameId)?.image ?: return 0.dp
    val box = avatarSize / image.avatarScale.toFloat()              // бокс PNG
    val shift = avatarSize * abs(image.offsetX.toFloat())           // сдвиг центра бокса
    return ((box - avatarSize) / 2f + shift).coerceAtLeast(0.dp)
}

/** Аватар-круг (фото → инициал). Общий для обоих путей кадра. */
@Composable
private fun AvatarCircle(url: String?, name: String?, fallback: Color, size: Dp, bitmap: ImageBitmap? = null) {
    // The stored url goes through LumaSession.api.media before loading. Its result is only used
    // when no bitmap is supplied.
    val src = LumaSession.api.media(url)
    Box(
        Modifier.size(size).clip(CircleShape).background(fallback),
        contentAlignment = Alignment.Center,
    ) {
        // A supplied bitmap takes priority and nothing is fetched.
        if (bitmap != null) {
            Image(bitmap, null, Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            RemoteImage(src, Modifier.size(size), maxSide = 512) {
                // The fallback is the first letter of the trimmed name, upper-cased, at 38% of the
                // diameter (100dp gives 38sp). A null or blank name leaves only the
                // fallback-coloured circle.
                name?.trim()?.firstOrNull()?.uppercaseChar()?.let {
                    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
                        Text(
                            it.toString(), color = LumaColors.text, fontWeight = FontWeight.Bold,
                            fontSize = (size.value * 0.38f).sp, fontFamily = LumaFonts.display,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one sweep-gradient circle of the frame's ring colours, rotated by an angle that an
 * infinite transition drives from 0 to 360.
 */
@Composable
private fun FrameRing(frame: FrameDef, size: Dp, animated: Boolean) {
    val cols = frame.ring.map { hex(it) }
    // Non-positive speed, or animated = false, leaves the ring still. For example, 4 s
    // gives 4000 ms per turn.
    val angle = if (animated && frame.speed > 0)
        rememberInfiniteTransition(label = "ring").animateFloat(
            0f, 360f,
            infiniteRepeatable(tween((frame.speed * 1000).toInt(), easing = LinearEasing)),
            label = "ringSpin",
        ).value
    else 0f
    Canvas(Modifier.size(size)) {
        // The stroke is 6% of the smaller side. The radius is pulled in by half the stroke so the
        // outer edge of the stroke touches the canvas edge.
        val w = this.size.minDimension * 0.06f
        rotate(angle) {
            drawCircle(
                brush = Brush.sweepGradient(cols),
                radius = this.size.minDimension / 2f - w / 2f,
                style = Stroke(w),
            )
        }
    }
}

/** Один слой PNG-рамки: бокс avatar/avatarScale со сдвигом avatar*offset и поворотом rotate.
 *  Рисует кадр index из листа или весь файл (wholeImage либо неанимированная рамка). */
@Composable
private fun FrameImageLayer(
    spec: FrameImage,
    bmp: ImageBitmap,
    index: Int,
    wholeImage: Boolean,
    avatarSize: Dp,
    cutAvatarTop: Boolean,
) {
    // Worked case: avatar 100dp and avatarScale 0.8 give a 125dp box. requiredSize ignores the
    // parent's 100dp constraint and centres the larger canvas over it, which is the overflow
    // frameOverflow reports.
    val box = avatarSize / spec.avatarScale.toFloat()
    Canvas(
        Modifier
            .requiredSize(box)
            .offset(x = avatarSize * spec.offsetX.toFloat(), y = avatarSize * spec.offsetY.toFloat())
            .graphicsLayer {
                // The rotation applies around the layer centre, after the offset has moved the
                // layer.
                rotationZ = spec.rotate.toFloat()
                // Вырез через BlendMode.Clear работает только в отдельном слое.
                if (cutAvatarTop) compositingStrategy = CompositingStrategy.Offscreen
            },
    ) {
        val f = spec.frameSize
        // A static frame, or a sheet that was loaded as only its first cell, is drawn whole.
        val whole = !spec.isAnimated || wholeImage
        // Frames are laid out row by row. Example: columns 4 and index 6 give col 2, row 1, so the
        // source is (2f, f) with size f×f.
        val col = index % spec.columns
        val row = index / spec.columns
        val srcOffset: IntOffset
        val srcSize: IntSize
        if (whole) {
            srcOffset = IntOffset.Zero
            srcSize = IntSize(bmp.width, bmp.height)
        } else {
            srcOffset = IntOffset(col * f, row * f)
            srcSize = IntSize(f, f)
        }
        // The source rectangle is stretched to the canvas pixel size whatever its own aspect
        // ratio.
        drawImage(
            bmp, srcOffset, srcSize, IntOffset.Zero,
            IntSize(size.width.toInt(), size.height.toInt()),
            filterQuality = FilterQuality.High,
        )
        // Над верхней половиной аватара слой вырезается кругом — рамка видна только ниже центра аватара.
        if (cutAvatarTop) {
            val r = avatarSize.toPx() / 2f
            // The layer was shifted by avatar×offset, so subtracting that shift gives the avatar
            // centre in layer coordinates. Example: box 125, avatar 100 and offsetY 0.1 give cy =
            // 62.5 − 10 = 52.5 (all in px at that density).
            val cx = size.width / 2f - avatarSize.toPx() * spec.offsetX.toFloat()
            val cy = size.height / 2f - avatarSize.toPx() * spec.offsetY.toFloat()
            // The clip runs from the top down to the avatar centre, so only the upper half of the
            // circle is cleared.
            clipRect(0f, 0f, size.width, cy) {
                // 0.98 — чуть меньше радиуса аватара.
                drawCircle(Color.Black, radius = r * 0.98f, center = Offset(cx, cy), blendMode = BlendMode.Clear)
            }
        }
    }
}

/** Маленькое статичное превью рамки для каталога. */
@Composable
fun FrameThumb(frame: FrameDef, size: Dp, modifier: Modifier = Modifier) {
    // Draws a static preview with no animation. The ring is drawn on 80% of the size with a stroke
    // of 10% of that canvas, thicker than on the avatar. Bitmaps are loaded at a maximum of 256px.
    val image = frame.image
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        if (image == null) {
            // Цветная рамка — градиентное кольцо.
            val cols = frame.ring.map { hex(it) }
            if (cols.isNotEmpty()) {
                Canvas(Modifier.size(size * 0.8f)) {
                    val w = this.size.minDimension * 0.1f
                    drawCircle(
                        brush = Brush.sweepGradient(cols),
                        radius = this.size.minDimension / 2f - w / 2f,
                        style = Stroke(w),
                    )
                }
            }
        } else {
            // PNG-рамка: у анимированной показываем только первый кадр листа.
            val region: Rect? = if (image.isAnimated) Rect(0, 0, image.frameSize, image.frameSize) else null
            // Until the bitmap arrives, a circle in the border colour at 70% of the size stands in
            // for it.
            val bmp = if (region != null) rememberRemoteRegion(image.url, region, 256)
                else rememberRemoteImage(image.url, 256)
            val b = bmp.value
            if (b != null) Image(b, frame.name, Modifier.size(size), filterQuality = FilterQuality.High)
            else Box(Modifier.size(size * 0.7f).clip(CircleShape).background(LumaColors.border))
        }
    }
}

// ── Стилизованный ник ───────────────────────────────────────────────────────

private fun paintFor(styleId: String?): NickPaint? {
    // Варианты cosmetic-наборов.
    CosmeticSets.parseVariant(styleId, 3)?.let { (set, v) ->
        val colors = set.nickColors.map { hex(it) }
        // Cosmetic-set variants (parsed with 3) are resolved before the NickStyles catalogue. A
        // set's glow is always converted, while a catalogue style gets a glow only when its string
        // is non-empty.
        val glow = hex(set.glow)
        // v1 — вертикальный градиент с бликом; v2 — поток по четырём стопам;
        // остальные — вертикальный градиент.
        return when (v) {
            1 -> NickPaint(colors, true, glow, sweep = true)
            // This branch reads the first three nick colours. FlowBrush appends colour 0, so the
            // cycle runs c0, c1, c2, c1, c0 and flows horizontally once every 6 seconds.
            2 -> NickPaint(listOf(colors[0], colors[1], colors[2], colors[1]), false, glow, 6.0)
            else -> NickPaint(colors, true, glow)
        }
    }
    // An id found in neither source returns null, and NickText then draws plain text.
    val def = NickStyles.get(styleId) ?: return null
    val colors = def.colors.map { hex(it) }
    val glow = if (def.glow.isNotEmpty()) hex(def.glow) else null
    // Neon and Term are always horizontal and static. Flow takes its period and bounce from the
    // style, Stripes takes its period, and Gradient maps shimmer to the sweep highlight.
    return when (def.look) {
        NickLook.Neon -> NickPaint(colors, false, glow)
        NickLook.Term -> NickPaint(colors, false, glow, mono = true, caret = true)
        NickLook.Flow -> NickPaint(colors, def.vertical, glow, def.animSec, def.bounce)
        NickLook.Stripes -> NickPaint(colors, false, glow, def.animSec, stripes = true)
        NickLook.Gradient -> NickPaint(colors, def.vertical, glow, sweep = def.shimmer)
    }
}

/** Ник с применённым стилем (или без), с символом бейджа справа при наличии.
 *  `fontFamily` — гарнитура самого ника; gradient-текст через `brush` его сохраняет. */
@Composable
fun StyledNick(
    text: String,
    styleId: String?,
    badgeId: String?,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = FontWeight.Bold,
    plainColor: Color = LumaColors.text,
    animated: Boolean = true,
    fontFamily: FontFamily = LumaFonts.display,
) {
    // The nick comes first and the badge follows it on the same line, centred vertically.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        val paint = paintFor(styleId)
        // weight без fill: ник может сжиматься, оставляя место бейджу.
        NickText(text, paint, fontSize, fontWeight, plainColor, animated, fontFamily,
            Modifier.weight(1f, fill = false))
        // hasBadge checks the same two sources CosmeticBadge draws from, so a spacer never appears
        // without a badge. Example: 20sp gives a 6dp gap and a 21dp badge, while 16sp gives 4.8,
        // which is raised to 5dp. The sp number is used directly as dp.
        if (hasBadge(badgeId)) {
            // Зазор ~0.3em, но не меньше 5dp.
            Spacer(Modifier.width((fontSize.value * 0.3f).coerceAtLeast(5f).dp))
            CosmeticBadge(badgeId, (fontSize.value * 1.05f).dp)
        }
    }
}

/** Одна строка с переливом, бегущим бликом и мигающим курсором. Блик рисуется
 *  отдельным Text поверх, без тени. */
@Composable
private fun NickText(
    text: String,
    paint: NickPaint?,
    fontSize: TextUnit,
    fontWeight: FontWeight,
    plainColor: Color,
    animated: Boolean,
    fontFamily: FontFamily,
    modifier: Modifier,
) {
    // An unstyled nick is a single ellipsised line and creates no transition.
    if (paint == null) {
        Text(text, modifier, color = plainColor, fontSize = fontSize, fontWeight = fontWeight, fontFamily = fontFamily,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1)
        return
    }

    // One transition drives up to three values: flow, shine and caret.
    val t = rememberInfiniteTransition(label = "nick")
    // Flow runs from 0 to 1 and restarts, or runs from 0 to 0.5 and back when bounce is set. A
    // flowSeconds of 4 gives 4000ms per pass. When not animated, flow stays at 0.
    val flow = if (animated && paint.flowSeconds > 0.0) t.animateFloat(
        0f, if (paint.bounce) 0.5f else 1f,
        infiniteRepeatable(tween((paint.flowSeconds * 1000).toInt(), easing = LinearEasing),
            if (paint.bounce) RepeatMode.Reverse else RepeatMode.Restart),
        label = "flow",
    ).value else 0f
    // The 3600ms cycle covers 3.4 units. The overlay is drawn only up to 1.2, so the band crosses
    // for about 2541ms and then the text pauses for about 1059ms. The ±1.2 ends start and finish
    // the band slightly past the text edges.
    val shine = if (animated && paint.sweep) t.animateFloat(
        -1.2f, 2.2f, infiniteRepeatable(tween(3600, easing = LinearEasing)), label = "sweep",
    ).value else null
    // A 1-second cycle shows the underscore while the value is below 0.5, so it is on for 500ms
    // and off for 500ms. When not animated, the caret stays off.
    val caretOn = if (animated && !paint.caret) false else if (animated && paint.caret)
        t.animateFloat(0f, 1f, infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "caret").value < 0.5f
    else false

    val c = paint.colors
    // Order matters here. One colour always gives a solid fill. Stripes read c[0] and c[1]. A
    // positive flowSeconds selects FlowBrush even when animation is off, in which case phase stays
    // 0 and the fill is static.
    val fill: Brush = when {
        c.size == 1 -> SolidColor(c[0])
        // The stripe width is 0.9 times the font number, at least 10px. Example: 16sp gives 14.4.
        paint.stripes -> StripesBrush(c[0], c[1], (fontSize.value * 0.9f).coerceAtLeast(10f), flow)
        paint.flowSeconds > 0.0 -> FlowBrush(c, paint.vertical, flow)
        paint.vertical -> Brush.verticalGradient(c)
        else -> Brush.horizontalGradient(c)
    }

    // The glow is an unshifted shadow whose blur is 1.2 times the font number, so 20sp gives a
    // blur of 24.
    val blur = paint.glow?.let { Shadow(it, Offset.Zero, fontSize.value * 1.2f) }
    val family = if (paint.mono) FontFamily.Monospace else fontFamily
    // A space replaces the hidden underscore, so the text keeps the same length and the line does
    // not shift as the caret blinks.
    val display = if (paint.caret) text + (if (caretOn) "_" else " ") else text

    val base = TextStyle(brush = fill, fontSize = fontSize, fontWeight = fontWeight, fontFamily = family, shadow = blur)

    Box(modifier) {
        // The overlay draws the same text and style, so its glyphs line up exactly. It drops the
        // shadow so the glow is not painted twice.
        Text(display, overflow = TextOverflow.Ellipsis, maxLines = 1, style = base)
        // Полоса блика поверх основного текста.
        if (shine != null && shine <= 1.2f) Text(
            display,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = base.copy(brush = SweepBrush(shine), shadow = null),
        )
    }
}

// ── Бейдж ────────────────────────────────────────────────────────────

/** Отрисовывается ли сейчас какой-то бейдж (символ справа от ника). */
fun hasBadge(id: String?): Boolean {
    // A cosmetic-set variant parsed with 2 counts before the achievement lookup. CosmeticBadge
    // checks the two sources in the other order, but both lead to a drawn badge.
    if (CosmeticSets.parseVariant(id, 2) != null) return true
    return AchBadges.get(id) != null
}

/** Бейдж справа от ника: ачивка — шестиугольник в цветах тира со знаком;
 *  cosmetic-набор — круглая подложка со спрайтом позы. */
@Composable
fun CosmeticBadge(id: String?, size: Dp, modifier: Modifier = Modifier) {
    // An achievement id wins. The set path below runs only when the lookup finds nothing.
    val ach = AchBadges.get(id)
    if (ach != null) {
        // Five tier colours are read: 0 and 1 for the outer hexagon, 2 and 3 for the inner one,
        // and 4 for the glyph stroke.
        val tier = AchBadges.tierColors(ach.tier)
        val glyphData = AchBadges.glyphs[ach.glyph]
        // Невалидные path-данные в каталоге → без знака, а не падение композиции.
        val glyph: Path? = remember(glyphData) {
            // The parse runs once per glyph string and is repeated only when the string changes.
            glyphData?.let { runCatching { PathParser().parsePathString(it).toPath() }.getOrNull() }
        }
        Canvas(modifier.size(size)) {
            // Координаты шестиугольника заданы в сетке 64×64.
            val unit = this.size.minDimension / 64f
            fun hexPath(vararg p: Float): Path = Path().apply {
                moveTo(p[0] * unit, p[1] * unit)
                for (i in 2 until p.size step 2) lineTo(p[i] * unit, p[i + 1] * unit)
                close()
            }
            // There are three layers: the outer hexagon, a hexagon inset by about four units, and
            // a pale facet across the inner top that ends in a V at y 20–28.
            drawPath(
                hexPath(32f, 3f, 57.1f, 17.5f, 57.1f, 46.5f, 32f, 61f, 6.9f, 46.5f, 6.9f, 17.5f),
                Brush.verticalGradient(listOf(tier[0], tier[1])),
            )
            drawPath(
                hexPath(32f, 7.5f, 53.2f, 19.75f, 53.2f, 44.25f, 32f, 56.5f, 10.8f, 44.25f, 10.8f, 19.75f),
                Brush.verticalGradient(listOf(tier[2], tier[3])),
            )
            drawPath(
                hexPath(32f, 7.5f, 53.2f, 19.75f, 53.2f, 28f, 32f, 20f, 10.8f, 28f, 10.8f, 19.75f),
                Color.White.copy(alpha = 0.07f),
            )
            if (glyph != null) {
                // The glyph uses the same 64-unit grid, moved 20 units right and down. The stroke
                // width of 1.9 is in grid units, so it scales with the badge.
                scale(unit, unit, Offset.Zero) {
                    translate(20f, 20f) {
                        drawPath(glyph, tier[4], style = Stroke(1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
            }
        }
        return
    }
    // Cosmetic-набор: круглая подложка в цветах набора и статичный кадр позы из badgeFx.
    val (set, v) = CosmeticSets.parseVariant(id, 2) ?: return
    val ring = hex(set.accent)
    val fill = hex(set.glow)
    // The core uses the set's third nick colour, so the set must have at least three.
    val glyphColor = hex(set.nickColors[2])
    val heavy = v == 2
    // Variant v picks pose v−1, clamped to the last pose. Example: v 2 with a single pose uses
    // pose 0.
    val pose = set.badgeFx[(v - 1).coerceIn(0, set.badgeFx.size - 1)]
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val w = this.size.minDimension
            val r = w / 2f
            val c = Offset(r, r)
            fun dia(inset: Float): Path = Path().apply {
                val h = w / 2f - inset
                moveTo(c.x, c.y - h)
                lineTo(c.x + h, c.y)
                lineTo(c.x, c.y + h)
                lineTo(c.x - h, c.y)
                close()
            }
            // A soft halo fades from the glow colour to transparent over 0.75 of the width and is
            // clipped to the circle of radius r.
            drawCircle(Brush.radialGradient(listOf(fill, Color.Transparent), c, w * 0.75f), r)
            val rim = Brush.linearGradient(listOf(Color.White, ring, Color(0xFF1A1420)), Offset.Zero, Offset(w, w))
            // The core's highlight centre sits above the middle, at 0.38 of the height.
            val core = Brush.radialGradient(listOf(glyphColor, Color(0xFF07060B)), Offset(r, w * 0.38f), w * 0.55f)
            // heavy — ромб, иначе круг.
            if (heavy) {
                // The diamond's points are inset by 2% for the rim and 9% for the core.
                drawPath(dia(w * 0.02f), rim)
                drawPath(dia(w * 0.09f), core)
            } else {
                // Example at w = 20px: the rim has radius 9.2 and the core 8.1, so the rim shows
                // as a 1.1px band.
                drawCircle(rim, w * 0.46f, c)
                drawCircle(core, w * 0.405f, c)
            }
        }
        // Статичный кадр нужной позы; у heavy чуть меньше.
        RemoteImage(
            set.spriteUrl(pose, 1),
            Modifier.size(size * if (heavy) 0.52f else 0.60f),
            maxSide = 128,
            contentScale = ContentScale.Fit,
        )
    }
}

// ── Уровень ─────────────────────────────────────────────────────────────────

/** Плашка уровня в цветах тира. */
@Composable
fun LevelPill(info: LevelInfo, modifier: Modifier = Modifier) {
    // The label sits on a rounded pill whose gradient runs diagonally from the tier's light colour
    // to its deep colour.
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.linearGradient(listOf(info.tier.light, info.tier.deep)))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("Ур. ${info.level}", color = Color(0xFF16110A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Полоса прогресса уровня: светлая подложка, заполнение градиентом тира и бегущий блик. */
@Composable
fun LevelBar(info: LevelInfo, modifier: Modifier = Modifier) {
    // The max level always shows a full bar. Otherwise progress is taken as the fraction, and the
    // code expects it to lie between 0 and 1.
    val frac = if (info.isMax) 1f else info.progress.toFloat()
    // Бегущий блик по заполненной части.
    val shineT = rememberInfiniteTransition(label = "levelShine")
    // The value runs from −1 to 2.6 over 3400ms. The highlight is drawn only up to 1, so it moves
    // for about 1889ms and then pauses for about 1511ms.
    val shine by shineT.animateFloat(
        -1f, 2.6f,
        infiniteRepeatable(tween(3400, easing = LinearEasing)), label = "shine",
    )
    Canvas(modifier) {
        val h = size.height
        val corner = CornerRadius(h / 2f, h / 2f)
        drawRoundRect(Color.White.copy(alpha = 0.12f), cornerRadius = corner)
        // Заполнение не уже высоты, чтобы скругление оставалось кругом.
        val fillW = max(h, size.width * frac)
        drawRoundRect(
            Brush.horizontalGradient(listOf(info.tier.deep, info.tier.light), 0f, fillW),
            size = Size(fillW, h),
            cornerRadius = corner,
        )
        if (shine <= 1f) {
            // x moves from −fillW to fillW, so the band enters from outside the left edge. The
            // band reaches 15% of the fill on each side of x.
            val x = shine * fillW
            val band = fillW * 0.15f
            // The highlight is drawn over the fill rectangle only. Outside the band its gradient
            // is transparent, so only the band shows.
            drawRoundRect(
                Brush.horizontalGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = 0.55f), Color.Transparent),
                    x - band,
                    x + band,
                ),
                size = Size(fillW, h),
                cornerRadius = corner,
            )
        }
    }
}

// ── Заливки ника ────────────────────────────────────────────────────────────

/** Как рисовать ник: цвета, направление, свечение и анимации (перелив, блик, курсор, полосы). */
private class NickPaint(
    val colors: List<Color>,
    val vertical: Boolean,
    val glow: Color?,
    val flowSeconds: Double = 0.0,
    val bounce: Boolean = false,
    val sweep: Boolean = false,
    val mono: Boolean = false,
    val caret: Boolean = false,
    val stripes: Boolean = false,
)

/** Диагональные полосы [c0]/[c1] шириной [width] px; [phase] 0..1 сдвигает их на одну пару полос. */
private fun StripesBrush(c0: Color, c1: Color, width: Float, phase: Float): Brush {
    /**
     * At phase 0 the gradient runs from (0,0) to (2·width, 2·width). The hard stop at 0.5 splits
     * each repeat into one c0 band and one c1 band. phase adds phase·2·width to the x of both
     * ends.
     */
    val shift = phase * width * 2f
    return Brush.linearGradient(
        0f to c0, 0.5f to c0, 0.5f to c1, 1f to c1,
        start = Offset(shift, 0f), end = Offset(shift + width * 2f, width * 2f),
        tileMode = TileMode.Repeated,
    )
}

/** Перелив по [colors], повторённым по длине текста; [phase] 0..1 сдвигает его на всю длину. */
private fun FlowBrush(colors: List<Color>, vertical: Boolean, phase: Float): Brush = object : ShaderBrush() {
    // The shader is built for the size of the drawn text. Example: width 200 and phase 0.25 place
    // one cycle from 50 to 250, repeated both ways. At phase 1 the shift equals one whole repeat,
    // so restarting at 0 shows no jump.
    override fun createShader(size: Size): Shader {
        val length = if (vertical) size.height else size.width
        val from = phase * length
        // The first colour closes the cycle, so the repeated tiles join without a seam.
        return LinearGradientShader(
            from = if (vertical) Offset(0f, from) else Offset(from, 0f),
            to = if (vertical) Offset(0f, from + length) else Offset(from + length, 0f),
            colors = colors + colors.first(),
            tileMode = TileMode.Repeated,
        )
    }
}

/** Белая косая полоса блика; [shine] −1..1 ведёт её от левого края текста к правому. */
private fun SweepBrush(shine: Float): Brush = object : ShaderBrush() {
    // shine −1 puts the band centre at the left edge and shine 1 at the right edge. Example: width
    // 200 and shine 0 give x = 100. The band is a quarter of the width plus the height. Its ends
    // differ in y by the height, which slants it.
    override fun createShader(size: Size): Shader {
        val x = size.width * (shine + 1f) / 2f
        val band = size.width * 0.25f + size.height
        // The default clamp extends the transparent end colours, so everything outside the band
        // stays clear.
        return LinearGradientShader(
            from = Offset(x - band / 2f, 0f),
            to = Offset(x + band / 2f, size.height),
            colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.75f), Color.Transparent),
        )
    }
}
