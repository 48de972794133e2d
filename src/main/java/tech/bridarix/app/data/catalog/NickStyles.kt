/*
 * Holds a fixed catalog of nickname styles and resolves a stored style value of the form
 * nick:<key> to its definition. The all list is the only data that get() scans. Each entry pairs a
 * key with a minimum level, a colour list, a look and optional visual extras. Lookup ignores case
 * both in the prefix and in the key.
 */
package tech.bridarix.app.data.catalog

/**
 * Встроенный каталог стилей ника.
 *
 * Значение стиля задаётся строкой {@code nick:<key>}.
 */
object NickStyles {

    /**
     * Twenty entries with distinct keys. The first six require levels 5, 10, 15, 20, 30 and 50,
     * and the rest have minLevel 0. Keys are stored lowercase and get() matches them regardless of
     * case, so two keys differing only in case would leave the later one unreachable.
     */
    val all: List<NickStyleDef> = listOf(
        // ── Стили с уровнем ──
        NickStyleDef(key = "silver", name = "Серебро", minLevel = 5, colors = listOf("#FFFFFF", "#C3C8D6", "#8A90A3"), bold = true, look = NickLook.Gradient),
        NickStyleDef(key = "mint", name = "Мята", minLevel = 10, colors = listOf("#7CF5C4", "#38C6E0"), bold = false, look = NickLook.Gradient),
        NickStyleDef(key = "sunset", name = "Закат", minLevel = 15, colors = listOf("#FFB36B", "#FF5E8A"), bold = false, look = NickLook.Gradient),
        NickStyleDef(key = "ocean", name = "Океан", minLevel = 20, colors = listOf("#5FB2FF", "#2EF0F5"), bold = false, look = NickLook.Gradient),
        NickStyleDef(key = "lav", name = "Лаванда", minLevel = 30, colors = listOf("#C9B8FF", "#F4A8FB"), bold = false, look = NickLook.Gradient),
        NickStyleDef(key = "amber", name = "Янтарь", minLevel = 50, colors = listOf("#FFD76A", "#F7801F"), bold = true, look = NickLook.Gradient),

        // ── Стили без требования уровня ──
        NickStyleDef(key = "neon", name = "Неон", minLevel = 0, colors = listOf("#FFE3F8"), bold = false, look = NickLook.Neon, textShadow = "#FFFF4FD8", textStroke = true),
        NickStyleDef(key = "toxic", name = "Токсик", minLevel = 0, colors = listOf("#EAFF6B", "#3BE36D"), bold = true, look = NickLook.Gradient, textShadow = "#B03BE36D", uppercase = true),
        NickStyleDef(key = "ice", name = "Лёд", minLevel = 0, colors = listOf("#FFFFFF", "#C4F0FF", "#6CC4FF"), bold = true, look = NickLook.Gradient, textShadow = "#8078D2FF", shimmer = true),
        NickStyleDef(key = "gold", name = "Золото", minLevel = 0, colors = listOf("#FFF6C4", "#FFCF4A", "#C27C0E", "#FFE48A"), bold = true, look = NickLook.Gradient, textShadow = "#60FFBE3C", shimmer = true),
        NickStyleDef(key = "rainbow", name = "Радуга", minLevel = 0, colors = listOf("#FF5F6D", "#FFC371", "#F9F871", "#5EFFA1", "#4FC3FF", "#B47CFF"), bold = false, look = NickLook.Flow, animSec = 5.0),
        NickStyleDef(key = "holo", name = "Голограмма", minLevel = 0, colors = listOf("#FF9CF0", "#9CE7FF", "#B8FFCF", "#FFF3A0"), bold = false, look = NickLook.Flow, textShadow = "#60B4DCFF", animSec = 7.0, glow = true),
        NickStyleDef(key = "plasma", name = "Плазма", minLevel = 0, colors = listOf("#7B2FF7", "#F107A3", "#00D2FF"), bold = false, look = NickLook.Flow, textShadow = "#A0F107A3", animSec = 4.0, uppercase = true),
        NickStyleDef(key = "aurora", name = "Аврора", minLevel = 0, colors = listOf("#43E97B", "#38F9D7", "#7F5CFF", "#E05CFF"), bold = true, look = NickLook.Flow, textShadow = "#603CF0C8", animSec = 8.0),
        NickStyleDef(key = "mercury", name = "Ртуть", minLevel = 0, colors = listOf("#FFFFFF", "#6B7280", "#F9FAFB", "#2B313D", "#E5E7EB"), bold = true, look = NickLook.Flow, animSec = 3.5, glow = true),
        NickStyleDef(key = "chrome", name = "Хром", minLevel = 0, colors = listOf("#FFFFFF", "#D9DEE8", "#5B6170", "#C9CED8", "#FFFFFF"), bold = true, look = NickLook.Gradient, shimmer = true),
        NickStyleDef(key = "synth", name = "Синтвейв", minLevel = 0, colors = listOf("#FFE259", "#FF7EB3", "#A855F7"), bold = true, look = NickLook.Gradient, textShadow = "#90FF3CC8", shimmer = true),
        NickStyleDef(key = "term", name = "Терминал", minLevel = 0, colors = listOf("#58FF9A"), bold = false, look = NickLook.Term, textShadow = "#B050FF96"),
        NickStyleDef(key = "bolt", name = "Разряд", minLevel = 0, colors = listOf("#F2FBFF", "#8FD6FF", "#3B82F6"), bold = true, look = NickLook.Gradient, textShadow = "#9060B4FF", textStroke = true),
        NickStyleDef(key = "candy", name = "Леденец", minLevel = 0, colors = listOf("#FF6FAE", "#FFFFFF"), bold = false, look = NickLook.Stripes, textShadow = "#80FF6EAA", animSec = 3.0),
    )

    /** Ищет стиль по значению вида {@code nick:<key>} (регистр не важен). */
    fun get(id: String?): NickStyleDef? {
        // Null, empty, or any value without the nick: prefix (checked case-insensitively) yields
        // null before any scan. For example, "gold" on its own is rejected even though a gold
        // style exists.
        if (id.isNullOrEmpty() || !id.startsWith("nick:", ignoreCase = true)) return null
        // Drops exactly the five characters of the prefix; the check above guarantees the string
        // has at least those five characters. A value of just "nick:" leaves an empty key, which
        // matches no entry.
        val key = id.substring(5)
        // Case-insensitive match, so "NICK:Gold" becomes key "Gold" and resolves to the gold
        // style. An unknown key returns null.
        return all.firstOrNull { it.key.equals(key, ignoreCase = true) }
    }
}
