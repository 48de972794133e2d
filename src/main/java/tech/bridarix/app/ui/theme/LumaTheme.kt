package tech.bridarix.app.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * Гарнитуры Luma — системные шрифты Android, отдельных файлов шрифтов нет: [display] для
 * заголовков и чисел, [body] для обычного текста.
 */
object LumaFonts {
    val display: FontFamily = FontFamily.Serif
    val body: FontFamily = FontFamily.SansSerif
}

/** Акцент пользователя для текущего поддерева; редактор профиля подменяет его для превью. */
val LocalAccent = compositionLocalOf { LumaColors.defaultAccent }

/** Тёмная тема Material 3 в цветах Luma; [accent] доступен через [LocalAccent]. */
@Composable
fun LumaTheme(accent: Color, content: @Composable () -> Unit) {
    val scheme = darkColorScheme(
        primary = LumaColors.gold,
        onPrimary = LumaColors.goldInk,
        secondary = accent,
        background = LumaColors.bg,
        onBackground = LumaColors.text,
        surface = LumaColors.surface,
        onSurface = LumaColors.text,
        surfaceVariant = LumaColors.surface,
        onSurfaceVariant = LumaColors.muted,
        error = LumaColors.danger,
        outline = LumaColors.borderStrong,
    )
    MaterialTheme(colorScheme = scheme) {
        // Text without its own colour is light on the dark background.
        CompositionLocalProvider(LocalAccent provides accent, LocalContentColor provides LumaColors.text, content = content)
    }
}
