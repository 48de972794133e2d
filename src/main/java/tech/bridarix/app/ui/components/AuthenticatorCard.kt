/*
 * Renders the phone-side authenticator: a card that either walks the user through adding a first
 * key or lists live one-time codes behind a device check. AuthenticatorCard reads the stored
 * labels from LumaAuthenticator. It compares a once-per-second clock against
 * AuthenticatorUnlock.until to decide whether codes are visible, and asks the device-auth helper
 * for confirmation when they are not. Each visible label becomes a LiveCode row, which polls the
 * clock every 250 ms, asks LumaAuthenticator.code for the current code and seconds left, and draws
 * a countdown ring. Tapping a row copies the code, while its remove button only sets a pending
 * label that the card's confirmation dialog acts on.
 */
package tech.bridarix.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tech.bridarix.app.data.auth.LumaAuthenticator
import tech.bridarix.app.data.auth.TotpLabel
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

// Шестизначный код группируется по три цифры: «483 372».
fun formatCode(code: String) =
    if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3)}" else code

/**
 * Row for one stored key. Every time-dependent value is recomputed from now on each recomposition,
 * so the ring, the seconds figure and the code stay in step. The delete button is left out
 * entirely when onRemove is null.
 */
@Composable
fun LiveCode(
    entry: TotpLabel,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 30.sp,
    onRemove: (() -> Unit)? = null,
) {
    val clipboard = LocalClipboardManager.current
    // Written by the polling effect below; each write triggers recomposition, which is what
    // advances the code and the ring.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var copied by remember { mutableStateOf(false) }
    // Keyed on entry.id, so the loop restarts if the row is reused for another key, and it ends
    // when the row leaves composition. A 250 ms step keeps the ring moving smoothly and lets a new
    // code appear at most a quarter second late.
    LaunchedEffect(entry.id) { while (true) { now = System.currentTimeMillis(); delay(250) } }
    // «Скопировано» гаснет через полторы секунды.
    LaunchedEffect(copied) {
        // The effect restarts only when copied changes, so a second tap while the label is already
        // shown keeps the first 1.5 s countdown instead of extending it; resetting to false
        // re-runs the effect, which then does nothing.
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    // Код и число секунд, которые ему осталось жить.
    val (code, left) = LumaAuthenticator.code(entry.id, now) ?: ("------" to 0)
    // Доля периода, оставшаяся до смены кода, с учётом долей секунды.
    val frac = (left - (now % 1000) / 1000f) / entry.period

    // When LumaAuthenticator.code returns null the row shows the dashes (formatted as "--- ---")
    // with left = 0, so warn is true and frac is negative, which the drawing clamps to an empty
    // ring.
    val warn = left <= 5 // последние 5 секунд — красным
    // The colour eases between gold and danger instead of jumping, both when the last five seconds
    // begin and when a new code resets left.
    val ringColor by animateColorAsState(if (warn) LumaColors.danger else LumaColors.gold, label = "ring")
    // Blank or whitespace-only accounts become null, so the caption drops the "@" part instead of
    // showing a lone "@".
    val accName = entry.account.takeIf { it.isNotBlank() }
    val shape = RoundedCornerShape(18.dp)

    // The whole row is the copy target; the remove button at its end has its own clickable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        LumaColors.gold.copy(alpha = 0.07f),
                        Color(0xFF131218),
                    ),
                )
            )
            .border(1.dp, LumaColors.gold.copy(alpha = 0.18f), shape)
            .clickable(onClickLabel = "Скопировать код", role = Role.Button) {
                // Copies the raw code without the grouping space that formatCode adds for display.
                clipboard.setText(AnnotatedString(code))
                copied = true
            }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The caption joins issuer and "@account" with a middle dot, e.g. issuer "Mail" and
            // account "me" give "Mail · @me"; with a blank account only the issuer remains.
            Text(
                listOfNotNull(entry.issuer, accName?.let { "@$it" }).joinToString(" · "),
                color = LumaColors.muted,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Animates only when the code string changes, which happens once per period, not on
            // every 250 ms tick.
            AnimatedContent(targetState = code, label = "code") { c ->
                Text(
                    formatCode(c),
                    color = if (warn) LumaColors.danger else LumaColors.gold,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Bold,
                    fontFamily = LumaFonts.display,
                    letterSpacing = 2.sp,
                )
            }
            // The hint line doubles as the copy confirmation while copied is true.
            Text(
                if (copied) "Скопировано ✓" else "Нажмите, чтобы скопировать",
                color = if (copied) LumaColors.online else LumaColors.faint,
                fontSize = 11.sp,
            )
        }
        // Кольцо пустеет по мере того, как истекает код; внутри — оставшиеся секунды.
        Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(44.dp)) {
                // The radius is half the 44 dp box minus the stroke width, 22 − 3.5 = 18.5 dp, so
                // the stroke, centred on that radius, stays inside the box; tl and Size(2r) put
                // the arc on the same circle as the faint track.
                val stroke = 3.5.dp.toPx()
                val r = (size.minDimension / 2f) - stroke
                val tl = Offset(center.x - r, center.y - r)
                drawCircle(Color.White.copy(alpha = 0.08f), r, style = Stroke(stroke))
                // The sweep starts at twelve o'clock and runs clockwise for the clamped fraction:
                // with period 30, left 12 and now ending in 250 ms, frac = (12 − 0.25) / 30 ≈
                // 0.39, giving about 141°.
                drawArc(
                    color = ringColor,
                    startAngle = -90f,
                    sweepAngle = frac.coerceIn(0f, 1f) * 360f,
                    useCenter = false,
                    topLeft = tl,
                    size = Size(r * 2, r * 2),
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
            }
            // Uses the same animated colour as the ring, so the seconds figure turns red together
            // with it.
            Text("$left", color = ringColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        if (onRemove != null) {
            Spacer(Modifier.width(6.dp))
            // Tapping here only reports the request through onRemove; in AuthenticatorCard that
            // opens the confirmation dialog rather than deleting.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .clickable(onClickLabel = "Удалить", role = Role.Button, onClick = onRemove),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LumaIcons.close, contentDescription = "Удалить", modifier = Modifier.size(15.dp), tint = LumaColors.faint)
            }
        }
    }
}

/**
 * Home-screen card with two states: onboarding steps when no labels exist, otherwise the code list
 * hidden behind a device check. onAddManual is wired to the manual-entry link in both states.
 */
@Composable
fun AuthenticatorCard(onAddManual: () -> Unit) {
    // Supplies request(title, subtitle, callback) for the unlock button; its result decides
    // whether AuthenticatorUnlock is opened and what denied says.
    val auth = rememberDeviceAuth()
    val labels = LumaAuthenticator.labels
    // Раз в секунду сверяется, не истекло ли время, на которое коды открыты.
    // It starts at now, so an unlock that expired before the card was composed keeps them closed.
    var tick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Карточка, которую хотят удалить, и причина отказа в показе кодов.
    var pending by remember { mutableStateOf<TotpLabel?>(null) }
    // Shown under the unlock area; null hides the message.
    var denied by remember { mutableStateOf<String?>(null) }
    // Because tick updates once per second, codes disappear up to a second after
    // AuthenticatorUnlock.until passes.
    LaunchedEffect(Unit) { while (true) { tick = System.currentTimeMillis(); delay(1_000) } }

    // Recomputed on every recomposition from the latest tick; the card keeps no visibility flag of
    // its own.
    val open = tick < AuthenticatorUnlock.until

    val shapeCard = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapeCard)
            .background(LumaColors.surface)
            .border(1.dp, LumaColors.border, shapeCard)
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(LumaColors.gold.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LumaIcons.key, contentDescription = null, modifier = Modifier.size(22.dp), tint = LumaColors.gold)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Коды 2FA", fontFamily = LumaFonts.display, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(
                    if (labels.isEmpty()) "Аутентификатор прямо в Luma" else "Хранятся только на этом телефоне",
                    color = LumaColors.muted,
                    fontSize = 12.sp,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        if (labels.isEmpty()) {
            Step(1, "В Luma на ПК: Настройки → Аккаунт → Двухфакторная защита → «Включить»")
            Step(2, "Здесь: Главная → значок сканера → наведите на QR с экрана ПК")
            Step(3, "Введите на ПК код, который покажет телефон — готово")
            Text(
                "Не сканируется? Ввести ключ вручную",
                color = LumaColors.gold,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = onAddManual)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            )
        } else {
            // Коды скрыты, пока владелец не подтвердит себя средствами телефона.
            AnimatedContent(targetState = open, label = "codesOpen") { opened ->
                if (opened) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each label gets its own LiveCode with its own 250 ms loop; removal goes
                        // through pending, so nothing is deleted without the dialog.
                        labels.forEach { e ->
                            LiveCode(entry = e, onRemove = { pending = e })
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(LumaColors.gold.copy(alpha = 0.10f))
                            .border(1.dp, LumaColors.gold.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                            .clickable(role = Role.Button) {
                                // Clears the message from a previous attempt before asking again.
                                denied = null
                                auth.request("Коды 2FA", "Подтвердите, что это вы") { result ->
                                    when (result) {
                                        DeviceAuthResult.Passed -> AuthenticatorUnlock.open()
                                        // Codes are opened here just as on a pass, and the warning
                                        // stays visible alongside them.
                                        DeviceAuthResult.NotSecured -> {
                                            AuthenticatorUnlock.open()
                                            denied = "На телефоне нет блокировки экрана — коды видит любой, кто возьмёт телефон"
                                        }
                                        // Leaves the unlock time untouched, so the button stays in
                                        // place with the message under it.
                                        DeviceAuthResult.Failed -> denied = "Проверка не пройдена"
                                    }
                                    tick = System.currentTimeMillis() // показать сразу, не ждать тика
                                }
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(LumaIcons.fingerprint, contentDescription = null, modifier = Modifier.size(20.dp), tint = LumaColors.gold)
                        Spacer(Modifier.width(10.dp))
                        // Shows how many codes are hidden without revealing any of them.
                        Text("Показать коды · ${labels.size}", color = LumaColors.gold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            denied?.let { Text(it, color = LumaColors.warning, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
            Text(
                "Добавить ключ вручную",
                color = LumaColors.muted,
                fontSize = 12.sp,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = onAddManual)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            )
        }
    }

    // The dialog exists only while pending holds a label; dismissing, cancelling and confirming
    // all reset it to null, and only confirm calls remove with the label's id. Its text differs
    // for a label with isLuma set, warning that password login may depend on that code.
    pending?.let { e ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                TextButton(onClick = { LumaAuthenticator.remove(e.id); pending = null }) {
                    Text("Удалить", color = LumaColors.danger)
                }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Отмена") } },
            title = { Text("Удалить код?", fontFamily = LumaFonts.display) },
            text = {
                Text(
                    if (e.isLuma) "Если 2FA в Luma включена, без этого кода войти по паролю не получится. Сначала выключите 2FA на ПК или убедитесь, что код есть в другом приложении."
                    else "Код «${e.issuer}» пропадёт с этого телефона.",
                    color = LumaColors.textSoft,
                )
            },
            containerColor = LumaColors.surface,
        )
    }
}

/**
 * Numbered onboarding step: a 22 dp gold circle holding n, followed by the instruction text.
 */
@Composable
private fun Step(n: Int, text: String) {
    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.size(22.dp).clip(CircleShape).background(LumaColors.gold.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { Text("$n", color = LumaColors.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(10.dp))
        // The 2 dp top padding shifts the text down relative to the top-aligned circle.
        Text(text, color = LumaColors.textSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
    }
}
