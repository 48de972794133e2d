/*
 * Holds two reusable composables for the friends screen: a faint search hint and a message shown
 * when the list is empty.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.ui.theme.LumaColors

internal object `ComposableSingletons$FriendsScreenKt` {
  internal val `lambda$1397503725`: @Composable () -> Unit = {
    Text("Найти по нику или логину", color = LumaColors.faint)
  }

  /**
   * LumaSession.loading is read when this composes, giving a loading text while true and a prompt
   * to search otherwise.
   */
  internal val `lambda$_1478685323`: @Composable ColumnScope.() -> Unit = {
    Text(if (LumaSession.loading) "Загружаем…" else "Пока никого. Найдите друзей через поиск выше",
        color = LumaColors.muted, fontSize = 14.sp)
  }
}
