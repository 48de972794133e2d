/*
 * Renders the sign-in form and runs one login request from it. Four remembered values (login,
 * password, busy, error) are shared by the two fields, the button and the local submit function.
 * submit checks the input, sets busy and launches the API call in a coroutine scope tied to this
 * composition. On success it marks the session LoggedIn and then calls refresh. On failure it
 * stores the server message, which shows in red under the password until either field is edited.
 * The keyboard Done action and the button both call the same submit, so its guards apply to each.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.SessionState
import tech.bridarix.app.data.refresh
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.ui.components.AuroraBackdrop
import tech.bridarix.app.ui.components.GoldButton
import tech.bridarix.app.ui.components.LumaCard
import tech.bridarix.app.ui.components.LumaLogo
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/**
 * Экран входа: логин и пароль аккаунта Luma. Удачный вход переводит сессию в LoggedIn и
 * запускает полную синхронизацию; неудачный показывает сообщение сервера.
 */
@Composable
fun LoginScreen() {
    // Coroutines started here belong to this composable and are cancelled if the screen leaves
    // composition while a request is in flight.
    val scope = rememberCoroutineScope()
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // busy is both the re-entry guard in submit and the switch for the button label.
    var busy by remember { mutableStateOf(false) }
    // null means no message is shown; any non-null text is drawn under the password field.
    var error by remember { mutableStateOf<String?>(null) }

    // Empty fields are never sent; a second tap while a request is in flight is ignored.
    fun submit() {
        if (busy) return
        // The login is checked with isBlank and the password with isEmpty, so a login of only
        // spaces is rejected while a password of spaces is accepted and sent exactly as typed.
        if (login.isBlank() || password.isEmpty()) {
            error = "Введите логин и пароль"
            return
        }
        // busy is set and the old error cleared before launching, so a second tap arriving before
        // the coroutine starts already sees busy = true and returns.
        busy = true
        error = null
        scope.launch {
            // Only the login is trimmed before sending: "  user1 " goes out as "user1", while the
            // password is passed untouched.
            when (val r = LumaSession.api.login(login.trim(), password)) {
                is ApiResult.Ok -> {
                    // The state goes first: refresh() drops its results unless the session is
                    // LoggedIn by the time they arrive.
                    LumaSession.state = SessionState.LoggedIn
                    // Because this runs inside the same coroutine, busy stays true and the button
                    // keeps its "Входим…" label until refresh returns.
                    LumaSession.refresh()
                }
                is ApiResult.Fail -> error = r.message
            }
            // This runs after either branch, so the button goes back to "Войти" after both a
            // success and a failure.
            busy = false
        }
    }

    // The same colour set is shared by both fields so they look alike; gold marks the focused
    // border and the cursor.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = LumaColors.text,
        unfocusedTextColor = LumaColors.text,
        cursorColor = LumaColors.gold,
        focusedBorderColor = LumaColors.gold,
        unfocusedBorderColor = LumaColors.borderStrong,
    )

    // Children are layered in order: the solid background, then the backdrop, then the scrolling
    // form on top.
    Box(Modifier.fillMaxSize().background(LumaColors.bg)) {
        AuroraBackdrop(Modifier.fillMaxSize())
        // The inset paddings come after verticalScroll, so they become part of the scrolled
        // content; imePadding adds room at the bottom while the keyboard is open, so the form can
        // be scrolled above it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            LumaLogo(size = 120.dp)
            Spacer(Modifier.height(14.dp))
            Text("LUMA", fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 9.sp)
            Spacer(Modifier.height(6.dp))
            Text("твои игры · твои друзья · твой город", color = LumaColors.muted, fontSize = 13.sp)
            Spacer(Modifier.height(36.dp))

            LumaCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 24.dp, contentPadding = 18.dp, spacing = 12.dp) {
                Text("Вход", fontFamily = LumaFonts.display, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // The Email keyboard type only changes the on-screen keyboard layout. The Next
                // action moves focus to the password field, and typing clears any shown error.
                OutlinedTextField(
                    value = login,
                    onValueChange = { login = it; error = null },
                    singleLine = true,
                    label = { Text("Логин") },
                    textStyle = TextStyle(color = LumaColors.text),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The text is masked on screen while the state holds it in plain form; Done
                // submits just as the button does.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; error = null },
                    singleLine = true,
                    label = { Text("Пароль") },
                    textStyle = TextStyle(color = LumaColors.text),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = LumaColors.danger, fontSize = 13.sp) }
                // The button is never disabled while a request runs; extra taps reach submit and
                // are dropped by its busy check.
                GoldButton(
                    if (busy) "Входим…" else "Войти",
                    onClick = { submit() },
                    modifier = Modifier.fillMaxWidth(),
                    height = 54.dp,
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "Тот же логин и пароль, что в Luma на ПК",
                color = LumaColors.faint,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
