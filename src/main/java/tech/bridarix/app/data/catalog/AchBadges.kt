/*
 * Holds the achievement badge catalog: badge definitions, SVG path data for their glyphs, and a
 * color set for each tier. A lookup takes an "ach:"-prefixed id, strips the prefix and finds the
 * definition by key, ignoring case. Each definition names a glyph key that is present in glyphs
 * and a BadgeTier that tierColors turns into colors. Every color string passes through hex, so it
 * must have six or eight hex digits to avoid that function's fallback color.
 */
package tech.bridarix.app.data.catalog

import androidx.compose.ui.graphics.Color

/** Achievement-badge registry. */
object AchBadges {
    /**
     * The order of this list matters to get, because firstOrNull returns the earliest entry whose
     * key matches ignoring case. The keys here are lowercase and distinct, so exactly one entry
     * can match. Each entry's second argument appears as a key in glyphs, so every badge has a
     * path string.
     */
    val all = listOf(
        AchBadgeDef("first_launch", "play", BadgeTier.Bronze, "Первый запуск"),
        AchBadgeDef("hours_100", "clock", BadgeTier.Bronze, "Сто часов"),
        AchBadgeDef("hours_500", "clock", BadgeTier.Silver, "Пятьсот часов"),
        AchBadgeDef("hours_2000", "clock", BadgeTier.Gold, "Две тысячи"),
        AchBadgeDef("games_50", "lib", BadgeTier.Silver, "Коллекционер"),
        AchBadgeDef("games_200", "lib", BadgeTier.Gold, "Хранитель"),
        AchBadgeDef("friends_10", "people", BadgeTier.Bronze, "Душа компании"),
        AchBadgeDef("friends_50", "people", BadgeTier.Gold, "Своя тусовка"),
        AchBadgeDef("hunter", "target", BadgeTier.Silver, "Охотник"),
        AchBadgeDef("perfect", "check", BadgeTier.Gold, "Перфекционист"),
        AchBadgeDef("legend", "gem", BadgeTier.Gold, "Легенда"),
        AchBadgeDef("veteran", "cal", BadgeTier.Silver, "Ветеран"),
        AchBadgeDef("oldtimer", "cal", BadgeTier.Platinum, "Старожил"),
        AchBadgeDef("night", "moon", BadgeTier.Silver, "Ночная смена"),
        AchBadgeDef("streak", "flame", BadgeTier.Gold, "В ударе"),
        AchBadgeDef("wall", "chat", BadgeTier.Silver, "Любимец стены"),
        AchBadgeDef("frames", "frames", BadgeTier.Silver, "Рамочник"),
        AchBadgeDef("level_50", "star", BadgeTier.Gold, "Уровень 50"),
        AchBadgeDef("level_100", "crown", BadgeTier.Platinum, "Уровень 100"),
        AchBadgeDef("omnivore", "stores", BadgeTier.Bronze, "Всеядный"),
        AchBadgeDef("kind", "heart", BadgeTier.Bronze, "Добрый друг"),
        AchBadgeDef("together", "pad", BadgeTier.Gold, "Вместе"),
    )

    /**
     * SVG path-data strings per badge glyph key, so any renderer
     * (Compose Canvas / Path.parseSvgPathData) can turn them into geometry.
     */
    val glyphs: Map<String, String> = mapOf(
        "play" to "M 3.5 12 A 8.5 8.5 0 1 0 20.5 12 A 8.5 8.5 0 1 0 3.5 12 Z M 10 8.5 l 5.5 3.5 -5.5 3.5 z",
        "clock" to "M 4 12 A 8 8 0 1 0 20 12 A 8 8 0 1 0 4 12 Z M 12 7 v 5 l 3 2",
        "lib" to "M 5 5 H 7 A 1 1 0 0 1 8 6 V 18 A 1 1 0 0 1 7 19 H 5 A 1 1 0 0 1 4 18 V 6 A 1 1 0 0 1 5 5 Z M 11 5 H 13 A 1 1 0 0 1 14 6 V 18 A 1 1 0 0 1 13 19 H 11 A 1 1 0 0 1 10 18 V 6 A 1 1 0 0 1 11 5 Z M 16 6.2 l 3 -0.8 3.2 12.6 -3 0.8 z",
        "people" to "M 6 9 A 3 3 0 1 0 12 9 A 3 3 0 1 0 6 9 Z M 3.5 19 a 5.5 5.5 0 0 1 11 0 M 14.6 10 A 2.4 2.4 0 1 0 19.4 10 A 2.4 2.4 0 1 0 14.6 10 Z M 15 15.2 a 4.5 4.5 0 0 1 6.5 3.8",
        "target" to "M 4 12 A 8 8 0 1 0 20 12 A 8 8 0 1 0 4 12 Z M 8 12 A 4 4 0 1 0 16 12 A 4 4 0 1 0 8 12 Z M 11.2 12 A 0.8 0.8 0 1 0 12.8 12 A 0.8 0.8 0 1 0 11.2 12 Z",
        "check" to "M 4 12 A 8 8 0 1 0 20 12 A 8 8 0 1 0 4 12 Z M 8 12.5 l 2.7 2.7 L 16.5 9.5",
        "gem" to "M 7 5 h 10 l 3 4 -8 11 L 4 9 z M 4 9 h 16 M 9.5 5 L 12 9 l 2.5 -4 M 12 9 v 11",
        "cal" to "M 6 6 H 18 A 2 2 0 0 1 20 8 V 18 A 2 2 0 0 1 18 20 H 6 A 2 2 0 0 1 4 18 V 8 A 2 2 0 0 1 6 6 Z M 4 10 h 16 M 8 4 v 4 M 16 4 v 4 M 9.5 15 l 1.8 1.8 3.5 -3.6",
        "moon" to "M 19 14.5 A 7.5 7.5 0 0 1 9.5 5 a 7.5 7.5 0 1 0 9.5 9.5 z",
        "flame" to "M 12 3 c 1 3.5 5 5.5 5 10 a 5 5 0 0 1 -10 0 c 0 -2.5 1.2 -3.8 2.2 -5 0.3 1.6 1 2.5 2 3 -0.4 -3 0.3 -5.6 0.8 -8 z",
        "chat" to "M 5 6 h 14 a 1 1 0 0 1 1 1 v 9 a 1 1 0 0 1 -1 1 h -8 l -4 3 v -3 H 5 a 1 1 0 0 1 -1 -1 V 7 a 1 1 0 0 1 1 -1 z M 8 10.5 h 8 M 8 13.5 h 5",
        "frames" to "M 7 12 A 5 5 0 1 0 17 12 A 5 5 0 1 0 7 12 Z M 3.5 12 A 8.5 8.5 0 1 0 20.5 12 A 8.5 8.5 0 1 0 3.5 12 Z",
        "star" to "M 12 3 l 2.6 5.6 6 0.7 -4.5 4.1 1.2 6 L 12 16.4 6.7 19.4 l 1.2 -6 L 3.4 9.3 l 6 -0.7 z",
        "crown" to "M 4 17 l -1 -9 5 4 4 -7 4 7 5 -4 -1 9 z M 4 20 h 16",
        "stores" to "M 5 4 H 9 A 1.5 1.5 0 0 1 10.5 5.5 V 9.5 A 1.5 1.5 0 0 1 9 11 H 5 A 1.5 1.5 0 0 1 3.5 9.5 V 5.5 A 1.5 1.5 0 0 1 5 4 Z M 15 4 H 19 A 1.5 1.5 0 0 1 20.5 5.5 V 9.5 A 1.5 1.5 0 0 1 19 11 H 15 A 1.5 1.5 0 0 1 13.5 9.5 V 5.5 A 1.5 1.5 0 0 1 15 4 Z M 5 14 H 9 A 1.5 1.5 0 0 1 10.5 15.5 V 19.5 A 1.5 1.5 0 0 1 9 21 H 5 A 1.5 1.5 0 0 1 3.5 19.5 V 15.5 A 1.5 1.5 0 0 1 5 14 Z M 17 14 v 7 M 13.5 17.5 h 7",
        "heart" to "M 12 19 s -7 -4.4 -7 -9.2 A 3.8 3.8 0 0 1 12 7.6 a 3.8 3.8 0 0 1 7 2.2 C 19 14.6 12 19 12 19 z",
        "pad" to "M 7 9 h 10 a 4 4 0 0 1 4 4 v 1 a 3 3 0 0 1 -5.2 2 L 14 14 h -4 l -1.8 2 A 3 3 0 0 1 3 14 v -1 a 4 4 0 0 1 4 -4 z M 8 11 v 3 M 6.5 12.5 h 3",
    )

    /**
     * Returns the badge for an id of the form "ach:<key>", or null when the id is null, empty,
     * lacks the prefix or names no known key. For example, "ACH:Hours_500" passes the
     * case-insensitive prefix check, becomes "Hours_500" and matches the Silver hours_500 entry.
     */
    fun get(id: String?): AchBadgeDef? {
        if (id.isNullOrEmpty() || !id.startsWith("ach:", ignoreCase = true)) return null
        // Cutting four characters matches the length of "ach:". An id of exactly "ach:" leaves an
        // empty key, which matches no entry, so get returns null.
        val key = id.substring(4)
        return all.firstOrNull { it.key.equals(key, ignoreCase = true) }
    }

    /**
     * Gives five colors for each tier, in the same slot order for every tier, so a position means
     * the same thing in every tier. Each string has six digits, so hex adds an FF alpha and every
     * color is fully opaque. The list is rebuilt and parsed on every call; nothing is cached.
     */
    fun tierColors(t: BadgeTier): List<Color> = when (t) {
        BadgeTier.Bronze -> listOf("#F3B98A", "#8A4A22", "#5A2E16", "#2A140A", "#FFD2AD")
        BadgeTier.Silver -> listOf("#FFFFFF", "#8792A8", "#3A4256", "#1A1F2C", "#E9EEF8")
        BadgeTier.Gold -> listOf("#FFF0A8", "#B57D12", "#5A3A06", "#2A1A02", "#FFE08A")
        BadgeTier.Platinum -> listOf("#E6FDFF", "#6AA6C4", "#173A4F", "#0A1A26", "#C9F6FF")
    }.map { hex(it) }
}
