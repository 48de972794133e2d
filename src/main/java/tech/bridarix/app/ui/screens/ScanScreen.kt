package tech.bridarix.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.QrLink
import tech.bridarix.app.data.QrLinks
import tech.bridarix.app.ui.components.GoldButton
import tech.bridarix.app.ui.components.IconSquareButton
import tech.bridarix.app.ui.components.LumaQrCode
import tech.bridarix.app.ui.components.OutlineButton
import tech.bridarix.app.ui.components.QrCameraView
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/** Подсказка формата кода в поле ввода. */
internal val codePlaceholder: @Composable () -> Unit = {
    Text("LUMA-XXXX-XXXX", color = LumaColors.faint)
}

/**
 * Сканер QR: камера и поле для набранного кода. Вход на ПК (QR или код) ведёт к подтверждению
 * входа, ссылка друга — в его профиль, ключ `otpauth://` — к сохранению кода 2FA. С [myCode]
 * экран открывается на моём QR для друзей.
 */
@Composable
fun ScanScreen(
    myCode: Boolean,
    onBack: () -> Unit,
    onScannedToken: (String) -> Unit,
    onOpenUser: (Int) -> Unit,
    onAddAuthenticator: (String) -> Unit,
) {
    val context = LocalContext.current
    var showMine by remember { mutableStateOf(myCode) }
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // The camera decodes continuously; once a result has led somewhere, later ones are ignored.
    var done by remember { mutableStateOf(false) }

    // Asked whenever the scanner side is shown without the permission; refused, the typed code
    // still works.
    LaunchedEffect(showMine) {
        if (!showMine && !granted) permission.launch(Manifest.permission.CAMERA)
    }

    fun route(text: String) {
        if (done) return
        when (val link = QrLinks.parse(text)) {
            is QrLink.Login -> { done = true; onScannedToken(link.token) }
            // A typed or scanned code signs the PC in the same way as a login QR.
            is QrLink.Code -> { done = true; onScannedToken(link.code) }
            is QrLink.Friend -> { done = true; onOpenUser(link.userId) }
            is QrLink.Authenticator -> { done = true; onAddAuthenticator(link.uri) }
            QrLink.Unknown -> message = "Это не QR Luma"
        }
    }

    fun submitCode() {
        if (!QrLinks.isCodeFormat(code)) {
            message = "Код выглядит так: LUMA-XXXX-XXXX"
            return
        }
        message = null
        route(code)
    }

    Box(Modifier.fillMaxSize().background(LumaColors.bg)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconSquareButton(LumaIcons.back, "Назад", onBack)
                Text(
                    if (showMine) "Мой QR-код" else "Сканер",
                    fontFamily = LumaFonts.display, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ModeChip("Сканировать", !showMine) { showMine = false }
                ModeChip("Мой код", showMine) { showMine = true }
            }
            Spacer(Modifier.height(18.dp))

            if (showMine) {
                val me = LumaSession.me
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(28.dp))
                        .background(LumaColors.gold)
                        .padding(28.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (me != null) LumaQrCode(QrLinks.friend(me.id), LumaColors.goldInk, Modifier.fillMaxSize())
                }
                Spacer(Modifier.height(16.dp))
                Text(me?.nickname ?: "…", fontFamily = LumaFonts.display, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Друг сканирует этот код в Luma и сразу попадает в ваш профиль",
                    color = LumaColors.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                val shape = RoundedCornerShape(24.dp)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(shape)
                        .background(Color.Black)
                        .border(2.dp, LumaColors.gold.copy(alpha = 0.5f), shape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (granted) {
                        QrCameraView(onResult = { route(it) }, modifier = Modifier.fillMaxSize())
                    } else {
                        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(LumaIcons.qr, null, Modifier.size(36.dp), tint = LumaColors.faint)
                            Spacer(Modifier.height(12.dp))
                            Text("Нет доступа к камере", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                "Разрешите камеру или введите код ниже",
                                color = LumaColors.muted, fontSize = 12.sp, textAlign = TextAlign.Center,
                            )
                            Spacer(Modifier.height(14.dp))
                            OutlineButton("Разрешить камеру", { permission.launch(Manifest.permission.CAMERA) })
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "Наведите камеру на QR с экрана ПК или на QR друга",
                    color = LumaColors.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(22.dp))
                Text(
                    "ИЛИ ВВЕДИТЕ КОД С ЭКРАНА ПК",
                    color = LumaColors.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
                    modifier = Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 8.dp),
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase().take(32); message = null },
                    singleLine = true,
                    placeholder = codePlaceholder,
                    textStyle = TextStyle(color = LumaColors.text, fontFamily = FontFamily.Monospace, fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { submitCode() }),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = LumaColors.gold,
                        focusedBorderColor = LumaColors.gold,
                        unfocusedBorderColor = LumaColors.borderStrong,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                GoldButton("Продолжить", { submitCode() }, Modifier.fillMaxWidth(), height = 50.dp)
            }
            message?.let {
                Text(it, color = LumaColors.warning, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Переключатель «Сканировать» / «Мой код». */
@Composable
private fun ModeChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Box(
        Modifier
            .height(36.dp)
            .clip(shape)
            .then(if (selected) Modifier.background(LumaColors.gold) else Modifier.border(1.dp, LumaColors.border, shape))
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) LumaColors.goldInk else LumaColors.textSoft,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
