package tech.bridarix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/** Подпись кнопки завершения сессии. */
internal val endSessionLabel: @Composable RowScope.() -> Unit = {
    Text("Завершить", color = LumaColors.danger, fontWeight = FontWeight.Bold)
}

/** Подпись кнопки отмены завершения сессии. */
internal val endSessionCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = LumaColors.muted)
}

/** Заголовок диалога ключа 2FA. */
internal val twoFactorKeyTitle: @Composable () -> Unit = {
    Text("Ключ 2FA", fontSize = 18.sp, fontFamily = LumaFonts.display)
}

/** Подсказка в поле ввода ключа 2FA. */
internal val twoFactorKeyPlaceholder: @Composable () -> Unit = {
    Text("ABCD EFGH IJKL …")
}

/** Подпись кнопки сохранения ключа 2FA. */
internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить", color = LumaColors.gold, fontWeight = FontWeight.Bold)
}

/** Подпись кнопки отмены в диалоге ключа 2FA. */
internal val twoFactorCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = LumaColors.muted)
}
