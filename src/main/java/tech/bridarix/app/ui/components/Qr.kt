/*
 * Two Compose components for QR codes: a camera scanner and a vector renderer. The scanner builds
 * one BarcodeView that decodes continuously, sends each decoded text to the newest onResult, and
 * resumes or pauses the camera as it enters or leaves composition. The renderer encodes the text
 * into a bit matrix once per text value. On each draw it paints data modules as dots and the three
 * finder corners as rounded frames, with both helpers relying on the 7-module finder size.
 */
package tech.bridarix.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.Intents
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * 扫码视图：用相机预览连续识别二维码，每识别出一次文本就交给 onResult。
 */
@Composable
fun QrCameraView(onResult: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The decode callback is created only once, so it reads onResult through this holder to reach
    // the latest lambda without rebuilding the view.
    val callback = rememberUpdatedState(onResult)
    val view = remember {
        BarcodeView(context).apply {
            decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE), null, null, Intents.Scan.MIXED_SCAN)
            decodeContinuous(object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult) {
                    val text = result.text ?: return
                    // 连续解码：每次识别都会回调，这里不暂停相机
                    callback.value.invoke(text)
                }

                override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
                }
            })
        }
    }
    // The camera runs only while the view is in composition: resume on entry, pause on dispose.
    DisposableEffect(view) {
        view.resume()
        onDispose { view.pause() }
    }
    AndroidView(factory = { view }, modifier = modifier)
}

/**
 * 用 ZXing 生成矩阵（纠错等级 H、无边距），每个点自己画成圆点，三个定位角单独画成圆角框。
 * 生成失败时什么都不画。
 */
@Composable
fun LumaQrCode(text: String, color: Color, modifier: Modifier = Modifier) {
    // Keyed on text only, so a color change redraws without re-encoding; a requested size of 0
    // with margin 0 gives one matrix entry per module.
    val bits = remember(text) {
        runCatching {
            QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, 0, 0,
                mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 0),
            )
        }.getOrNull()
    }
    Canvas(modifier) {
        val m = bits ?: return@Canvas
        // Only the width is used, so the canvas is treated as square; for example, 210 px over 21
        // modules gives 10 px cells.
        val cell = size.width / m.width
        for (y in 0 until m.width) for (x in 0 until m.width) {
            // Finder-area modules are skipped because drawFinder paints those corners separately.
            if (m[x, y] && !inFinder(m.width, x, y)) {
                // 数据点：以格子中心为圆心的实心圆
                drawCircle(
                    color, radius = cell * 0.42f,
                    center = Offset(x * cell + cell / 2f, y * cell + cell / 2f),
                )
            }
        }
        drawFinder(cell, color, 0, 0)
        drawFinder(cell, color, m.width - 7, 0)
        drawFinder(cell, color, 0, m.width - 7)
    }
}

/**
 * These are the top-left, top-right and bottom-left 7x7 corners; with w = 21, the top-right corner
 * is x 14..20 and y 0..6.
 */
private fun inFinder(w: Int, x: Int, y: Int) = (x < 7 && y < 7) || (x >= w - 7 && y < 7) || (x < 7 && y >= w - 7)

private fun DrawScope.drawFinder(cell: Float, color: Color, gx: Int, gy: Int) {
    val tl = Offset(gx * cell, gy * cell)
    // A stroke one cell wide is centred on its path, so a 6-cell path starting half a cell in
    // spans exactly the 7 finder cells.
    val origin = Offset(tl.x + cell / 2f, tl.y + cell / 2f)
    // 外框 6x6 描边；内点 3x3 实心
    drawRoundRect(
        color, origin, size = Size(cell * 6f, cell * 6f), cornerRadius = CornerRadius(cell * 1.6f),
        style = Stroke(cell),
    )
    // The inner block covers cells 2..4, which leaves a one-cell gap inside the stroke's inner
    // edge.
    drawRoundRect(
        color, Offset(tl.x + 2f * cell, tl.y + 2f * cell),
        size = Size(cell * 3f, cell * 3f), cornerRadius = CornerRadius(cell * 0.9f),
    )
}
