/*
 * Holds five reusable composable pieces for the profile editor: a title, a body line and two
 * labels that read as a leave-without-saving prompt, plus a tile for a locked frame. The frame
 * lambda gets a FrameDef and Modifier from its caller and captions the tile "Магазин" for shop
 * frames, otherwise "Ур. " plus the level, so requiredLevel 5 gives "Ур. 5".
 */
package tech.bridarix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tech.bridarix.app.data.catalog.FrameDef
import tech.bridarix.app.ui.components.FrameThumb
import tech.bridarix.app.ui.theme.LumaColors

internal object `ComposableSingletons$EditProfileScreenKt` {
  /**
   * The danger colour marks leaving as the destructive choice, against the gold "stay" label.
   */
  internal val `lambda$_861214230`: @Composable RowScope.() -> Unit = {
    Text("Выйти", color = LumaColors.danger)
  }

  internal val `lambda$_1290872536`: @Composable RowScope.() -> Unit = {
    Text("Остаться", color = LumaColors.gold)
  }

  internal val `lambda$_1165716797`: @Composable () -> Unit = {
    Text("Выйти без сохранения?", fontWeight = FontWeight.SemiBold)
  }

  internal val `lambda$_1380545950`: @Composable () -> Unit = {
    Text("Изменения пропадут.", color = LumaColors.textSoft)
  }

  // Locked frame tile: caption shows where the frame comes from
  internal val `lambda$438400267`: @Composable (FrameDef, Modifier) -> Unit = { f, m ->
    Tile(false, if (f.isShop) "Магазин" else "Ур. " + f.requiredLevel, m, 76, true) {
      // The thumbnail is drawn at 60 dp inside the tile.
      FrameThumb(f, 60.dp)
    }
  }
}
