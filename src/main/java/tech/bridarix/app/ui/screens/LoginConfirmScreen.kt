package tech.bridarix.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.QrInfoDto
import tech.bridarix.app.ui.components.DeviceAuthResult
import tech.bridarix.app.ui.components.GoldButton
import tech.bridarix.app.ui.components.IconSquareButton
import tech.bridarix.app.ui.components.OutlineButton
import tech.bridarix.app.ui.components.rememberDeviceAuth
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/**
 * Подтверждение входа на ПК: по QR-токену или набранному коду ([isCode] = false) либо по ключу
 * запроса, пришедшему на телефон ([isCode] = true). Показывает, какое устройство входит, просит
 * число с экрана ПК, подтверждает отпечатком или кодом телефона и отправляет через [approveLogin].
 */
@Composable
fun LoginConfirmScreen(
    token: String,
    isCode: Boolean = false,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val auth = rememberDeviceAuth()
    // approveLogin writes its outcome and clears the busy flag through these two holders.
    val state = remember { mutableStateOf<LoginState>(LoginState.Loading) }
    val busy = remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<QrInfoDto?>(null) }
    var number by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf<String?>(null) }
    // Bumped by "Попробовать снова" when the device could not be fetched.
    var attempt by remember { mutableIntStateOf(0) }

    LaunchedEffect(token, attempt) {
        when (val r = LumaSession.api.qrInfo(token, approval = isCode)) {
            is ApiResult.Ok -> {
                info = r.value
                state.value = LoginState.Confirm
            }
            is ApiResult.Fail -> state.value = LoginState.Error(title = "Не получилось", message = r.message)
        }
    }

    fun approve() {
        val device = info ?: return
        if (busy.value) return
        val n = number.toIntOrNull()
        if (n == null) {
            hint = "Сначала введите число с экрана ПК"
            return
        }
        hint = null
        // Anything but a failed check passes, so a phone without a screen lock still approves.
        auth.request(title = "Вход на ПК", subtitle = "Подтвердите, что это вы") { result ->
            if (result == DeviceAuthResult.Failed) {
                hint = "Проверка не пройдена — вход не подтверждён"
            } else {
                busy.value = true
                scope.launch { approveLogin(isCode, token, n, device, state, busy) }
            }
        }
    }

    Box(Modifier.fillMaxSize().background(LumaColors.bg)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconSquareButton(LumaIcons.back, "Назад", onBack)
                Text(
                    "Вход на ПК",
                    fontFamily = LumaFonts.display, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
            Spacer(Modifier.height(36.dp))

            AnimatedContent(targetState = state.value, label = "loginConfirm") { s ->
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    when (s) {
                        is LoginState.Done -> {
                            StateBadge(LumaIcons.check, LumaColors.online)
                            Title("Вход подтверждён", "«${s.deviceName}» входит в ваш аккаунт")
                            Spacer(Modifier.height(24.dp))
                            GoldButton("Готово", onDone, Modifier.fillMaxWidth(), height = 54.dp)
                        }
                        is LoginState.Error -> {
                            StateBadge(LumaIcons.warning, LumaColors.warning)
                            Title(s.title, s.message)
                            Spacer(Modifier.height(24.dp))
                            GoldButton(
                                "Попробовать снова",
                                {
                                    // With the device known, only the number is asked again;
                                    // otherwise the device is fetched anew.
                                    number = ""
                                    if (info != null) state.value = LoginState.Confirm
                                    else { state.value = LoginState.Loading; attempt++ }
                                },
                                Modifier.fillMaxWidth(),
                                height = 54.dp,
                            )
                            Spacer(Modifier.height(10.dp))
                            OutlineButton("Назад", onBack, Modifier.fillMaxWidth())
                        }
                        LoginState.Loading -> Box(
                            Modifier.fillMaxWidth().height(160.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(Modifier.size(30.dp), color = LumaColors.gold, strokeWidth = 3.dp)
                        }
                        LoginState.Confirm -> {
                            StateBadge(LumaIcons.monitor, LumaColors.gold)
                            Title(
                                "Это вы входите?",
                                "«${info?.deviceName.orEmpty()}» просит войти в ваш аккаунт. " +
                                    "Введите число, которое показывает ПК",
                            )
                            Spacer(Modifier.height(20.dp))
                            OutlinedTextField(
                                value = number,
                                onValueChange = { v -> number = v.filter { it.isDigit() }.take(6); hint = null },
                                singleLine = true,
                                placeholder = { Text("Число с экрана ПК", color = LumaColors.faint) },
                                textStyle = TextStyle(
                                    color = LumaColors.text, fontSize = 24.sp,
                                    fontFamily = LumaFonts.display, textAlign = TextAlign.Center,
                                ),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                                colors = OutlinedTextFieldDefaults.colors(
                                    cursorColor = LumaColors.gold,
                                    focusedBorderColor = LumaColors.gold,
                                    unfocusedBorderColor = LumaColors.borderStrong,
                                ),
                                modifier = Modifier.fillMaxWidth(),
                            )
                            hint?.let {
                                Text(it, color = LumaColors.warning, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                            }
                            Spacer(Modifier.height(20.dp))
                            GoldButton(
                                if (busy.value) "Подтверждаем…" else "Да, это я",
                                { approve() },
                                Modifier.fillMaxWidth(),
                                height = 56.dp,
                                leadingIcon = LumaIcons.fingerprint,
                            )
                            Spacer(Modifier.height(10.dp))
                            OutlineButton("Отмена", onBack, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/** Крупный значок состояния в цветной плашке. */
@Composable
private fun StateBadge(icon: ImageVector, tint: androidx.compose.ui.graphics.Color) {
    Box(
        Modifier
            .size(84.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(tint.copy(alpha = 0.14f))
            .border(1.dp, tint.copy(alpha = 0.35f), RoundedCornerShape(26.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(38.dp), tint = tint)
    }
    Spacer(Modifier.height(18.dp))
}

@Composable
private fun Title(title: String, text: String) {
    Text(title, fontFamily = LumaFonts.display, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    Text(text, color = LumaColors.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
}
