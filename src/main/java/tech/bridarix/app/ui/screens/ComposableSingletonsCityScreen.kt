/*
 * Holds one reusable composable lambda, run inside an AnimatedVisibilityScope, that fills its
 * whole area with a dark backdrop and centres a gold spinner above a muted caption.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.bridarix.app.ui.theme.LumaColors

/**
 * As an object, its lambda value is created once and shared by every caller.
 */
internal object `ComposableSingletons$CityScreenKt` {
  // Full-screen loading overlay shown while the city opens
  internal val `lambda$2040782136`: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(Modifier.fillMaxSize().background(Color(0xFF0B0D18)), contentAlignment =
        Alignment.Center) {
      // The Box centres this column and the column centres its children horizontally, so spinner
      // and caption sit mid-screen.
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(modifier = Modifier.size(30.dp), color = LumaColors.gold,
            strokeWidth = 3.dp)
        // A 14 dp gap separates the 30 dp spinner from the caption.
        Spacer(Modifier.height(14.dp))
        Text(text = "Открываем город…", color = LumaColors.muted, fontSize = 13.sp)
      }
    }
  }
}
