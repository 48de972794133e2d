package tech.bridarix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/** Подпись кнопки отмены. */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = LumaColors.muted)
}

/** Заголовок диалога закрытия игры. */
internal val closeGameTitle: @Composable () -> Unit = {
    Text("Закрыть игру?", fontSize = 18.sp, fontFamily = LumaFonts.display)
}

/** Текст диалога закрытия игры. */
internal val closeGameText: @Composable () -> Unit = {
    Text(
        "Игра на ПК закроется сразу — несохранённый прогресс пропадёт.",
        color = LumaColors.textSoft,
    )
}

/** Подпись кнопки подтверждения закрытия игры. */
internal val closeGameConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Закрыть", color = LumaColors.danger, fontWeight = FontWeight.Bold)
}

/** Подпись кнопки отмены в диалоге закрытия игры. */
internal val closeGameCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = LumaColors.muted)
}

/** Пустой слот. */
internal val emptySlot: @Composable () -> Unit = {}

/** Заглушка на месте кнопки размером 44dp. */
internal val sideSlotSpacer: @Composable () -> Unit = {
    Spacer(Modifier.size(44.dp))
}
