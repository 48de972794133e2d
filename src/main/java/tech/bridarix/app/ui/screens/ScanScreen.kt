package tech.bridarix.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import tech.bridarix.app.ui.theme.LumaColors

/** Подсказка формата кода в поле ввода. */
internal val codePlaceholder: @Composable () -> Unit = {
    Text("LUMA-XXXX-XXXX", color = LumaColors.faint)
}
