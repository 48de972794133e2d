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

    /** Золото бренда; [BrandGold] и акцент по умолчанию — тот же цвет. */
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

    val BrandGold = gold
    val defaultAccent = gold

    /** Текущий акцент: акцент пользователя после входа, иначе [defaultAccent]. */
    var accent by mutableStateOf(defaultAccent)
        private set

    /** `null` возвращает акцент по умолчанию. */
    fun setAccent(color: Color?) { accent = color ?: defaultAccent }

    // HomeScreen's capitalised names for the same colours; their getters are renamed so they don't
    // clash with the lowercase ones on the JVM. Only StreakOff (an unlit streak segment) is its own.
    @get:JvmName("Gold") val Gold = gold; @get:JvmName("GoldDim") val GoldDim = goldDim; @get:JvmName("GoldInk") val GoldInk = goldInk
    @get:JvmName("Bg") val Bg = bg; @get:JvmName("Surface") val Surface = surface; @get:JvmName("Border") val Border = border
    @get:JvmName("Text") val Text = text; @get:JvmName("TextSoft") val TextSoft = textSoft; @get:JvmName("Muted") val Muted = muted
    @get:JvmName("Faint") val Faint = faint; @get:JvmName("Online") val Online = online; @get:JvmName("Warning") val Warning = warning
    val StreakOff = Color(0x1FFFFFFF)
}
