package tech.bridarix.app.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Палитра Luma: тёмный фон, золото бренда и текущий акцент. [accent] — состояние Compose, так что
 * экраны, читающие его, перекрашиваются после [setAccent].
 */
object LumaColors {
    val bg = Color(0xFF0E0D12)
    val surface = Color(0xFF17161D)
    val navBg = Color(0xF2131218)
    val border = Color(0x1AFFFFFF)
    val borderStrong = Color(0xFF33323C)

    /** Золото бренда; акцент по умолчанию — тот же цвет. */
    val gold = Color(0xFFE8D9A8)
    /** Приглушённая золотая подложка (выбранная плитка, забранный бонус). */
    val goldDim = Color(0xFF2E2A1F)
    /** Текст и значки поверх золота. */
    val goldInk = Color(0xFF1A160D)

    val text = Color(0xFFF1F0F5)
    val textSoft = Color(0xFFCBC9D3)
    val muted = Color(0xFF8E8C98)
    val mutedSoft = Color(0xFF75737F)
    val dim = Color(0xFF6A6874)
    val faint = Color(0xFF5E5C68)

    val online = Color(0xFF4CD39A)
    val warning = Color(0xFFFFB547)
    val danger = Color(0xFFFF6B6B)
    val dangerBorder = Color(0x59FF6B6B)

    val defaultAccent = gold

    /** Текущий акцент: акцент пользователя после входа, иначе [defaultAccent]. */
    var accent by mutableStateOf(defaultAccent)
        private set

    /** `null` возвращает акцент по умолчанию. */
    fun setAccent(color: Color?) { accent = color ?: defaultAccent }

    /** Незажжённый сегмент серии и пустая дорожка мини-прогресса на главной. */
    val streakOff = Color(0x1FFFFFFF)
}
