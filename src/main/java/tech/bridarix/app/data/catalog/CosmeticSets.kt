/*
 * Holds a fixed, ordered catalog of cosmetic sets and looks them up by id. `parseVariant` builds
 * on `get`: it splits a "setId:variant" string, checks the number against a caller-given upper
 * bound, and then resolves the set through the same case-insensitive lookup. Both functions report
 * every rejected input as null rather than throwing, so callers need only a null check.
 */
package tech.bridarix.app.data.catalog

object CosmeticSets {

    /**
     * Entries are positional `CosmeticSet` constructor calls. List order matters for lookup,
     * because `get` returns the first id match. If two ids differed only by letter case, the later
     * one could never be returned.
     */
    val all: List<CosmeticSet> = listOf(
        CosmeticSet("set_masks",         "masks",
            "Маскарад",                 "#D9B26A", listOf("#FFF7E6","#E8C98A","#9A6B2A"), "#73E6BE6E",
            listOf("confetti","dust"),          listOf("Фарфор и золото","Позолота","Конфетти")),
        CosmeticSet("set_vampyre",       "vampyre",
            "Ночь вампира",             "#E0233E", listOf("#FFD6DC","#E0233E","#5A0010"), "#8CE0233E",
            listOf("bat","petal"),              listOf("Кровь","Кровавый перелив","Лепестки роз")),
        CosmeticSet("set_eyes",          "eyes",
            "Взгляд бездны",            "#C08CFF", listOf("#F3E8FF","#C084FC","#6D28D9"), "#8CA855F7",
            listOf("orb","mist"),               listOf("Аметист","Фиолетовый перелив","Огоньки бездны")),
        CosmeticSet("set_obsidian",      "obsidian",
            "Сердце вулкана",           "#FF7A1A", listOf("#FFF1C4","#FF8A1E","#A3240A"), "#99FF6E14",
            listOf("ember","smoke"),            listOf("Раскалённый металл","Лава","Угли")),
        CosmeticSet("set_taro",          "taro",
            "Оракул",                   "#B98CFF", listOf("#FFF6D6","#E8C06A","#8B5CF6"), "#80C8A0FF",
            listOf("card","star"),              listOf("Золото и аметист","Мистический перелив","Звёзды")),
        CosmeticSet("set_water",         "water",
            "Морская ведьма",           "#2EC4B6", listOf("#E0FFFB","#5EEAD4","#0F766E"), "#802DD4BF",
            listOf("bubble","fish"),            listOf("Перламутр","Морская волна","Пузыри")),
        CosmeticSet("set_mushrooms",     "mushrooms",
            "Ведьмино болото",          "#5EEAD4", listOf("#E6FFF6","#6EE7B7","#0E7490"), "#8C5EEAD4",
            listOf("spore","firefly"),          listOf("Бирюза","Свечение спор","Споры")),
        CosmeticSet("set_spider",        "spider",
            "Склеп",                    "#C4B5FD", listOf("#FFFFFF","#C9C9D6","#6D6A85"), "#66C8C8E6",
            listOf("spider","dust"),            listOf("Серебро паутины","Лунный перелив","Пыль склепа")),
        CosmeticSet("set_crow",          "crow",
            "Вороново крыло",           "#8FA3C7", listOf("#E8EEFC","#8FA3C7","#2B3550"), "#738CA0C8",
            listOf("raven","feather"),          listOf("Воронёная сталь","Синий отлив","Перья")),
        CosmeticSet("set_ice",           "ice",
            "Ледяная пещера",           "#7DD3FC", listOf("#FFFFFF","#BAE6FD","#38BDF8"), "#8C7DD3FC",
            listOf("snowflake","sparkle"),      listOf("Иней","Северное сияние","Снег")),
        CosmeticSet("set_chains",        "chains",
            "Призрачная темница",       "#7CC4FF", listOf("#EAF6FF","#7CC4FF","#1E4F8A"), "#8C7CC4FF",
            listOf("wisp","ghost"),             listOf("Призрачный блик","Мерцание души","Синие огоньки")),
        CosmeticSet("set_dragon",        "dragon",
            "Логово дракона",           "#FF7A1A", listOf("#FFE2C4","#FF7A1A","#6B1D05"), "#8CFF6E14",
            listOf("ember","ash"),              listOf("Тлеющая чешуя","Драконий огонь","Искры")),
        CosmeticSet("set_mechanism",     "mechanism",
            "Мастерская",               "#E0A64A", listOf("#FFF2D6","#E0A64A","#7A4A10"), "#80E0A64A",
            listOf("spark","steam"),            listOf("Латунь","Медный перелив","Искры")),
        CosmeticSet("set_astrolabe",     "astrolabe",
            "Звездочёт",                "#A78BFA", listOf("#F5F3FF","#C4B5FD","#6366F1"), "#8CA78BFA",
            listOf("comet","star"),             listOf("Звёздное серебро","Туманность","Созвездия")),
        CosmeticSet("rune_ring",         "runes",
            "Ведьмин круг",             "#B98CFF", listOf("#FAF5FF","#D8B4FE","#8B5CF6"), "#8CA855F7",
            listOf("rune","wisp"),              listOf("Аркана","Лавандовый перелив","Огоньки")),
        CosmeticSet("shop_roses",        "roses",
            "Готический сад",           "#E0234E", listOf("#FFC2CF","#E0234E","#6A0F24"), "#8CE0234E",
            listOf("petal","firefly"),          listOf("Бархатная роза","Винный перелив","Лепестки")),
        CosmeticSet("shop_snake",        "snake",
            "Змеиное логово",           "#A3C93A", listOf("#F0FFC2","#A3C93A","#3B5A12"), "#80AADC3C",
            listOf("venom","firefly"),          listOf("Яд","Болотный перелив","Капли яда")),
        CosmeticSet("shop_tentacles",    "tentacles",
            "Зов бездны",               "#6A4FD8", listOf("#E2CCFF","#8B5CF6","#2E1065"), "#8C8C50FF",
            listOf("jelly","bubble"),           listOf("Бездна","Глубинный перелив","Пузыри")),
        CosmeticSet("shop_wings",        "wings",
            "Кровавый ангел",           "#D10F2A", listOf("#FF8A8A","#D10F2A","#5C0010"), "#8CDC1428",
            listOf("drop","feather"),           listOf("Кровавая луна","Кровавый перелив","Капли")),
        CosmeticSet("thorn_wreath",      "thorns",
            "Терновое сердце",          "#E0234E", listOf("#FF9AAE","#C9184A","#4A0716"), "#8CFF1E46",
            listOf("spark","smoke"),            listOf("Тёрн","Рубиновый перелив","Искры")),
    )

    /**
     * Returns null for a null or empty id without scanning the list. Otherwise it does a linear,
     * case-insensitive scan, so "SET_ICE" and "set_ice" resolve to the same entry.
     */
    fun get(id: String?): CosmeticSet? {
        if (id.isNullOrEmpty()) return null
        // `equals` with `ignoreCase` compares the whole string, so a prefix such as "set" matches
        // nothing. A string with stray spaces matches nothing either, because the id is not
        // trimmed.
        return all.firstOrNull { it.id.equals(id, ignoreCase = true) }
    }

    // Parses "setId:variant", accepting a variant number in 1..max.
    fun parseVariant(value: String?, max: Int): Pair<CosmeticSet, Int>? {
        if (value.isNullOrEmpty()) return null
        // `indexOf` takes the first colon, so in "a:b:3" everything after the first colon ("b:3")
        // is treated as the number. That fails to parse, and the result is null.
        val colon = value.indexOf(':')
        // A result of -1 means there is no colon. A result of 0 means the set id before the colon
        // is empty. Both are rejected here.
        if (colon <= 0) return null
        // `toIntOrNull` yields null for an empty suffix, for non-digits, for surrounding spaces
        // and for values beyond the Int range. Any of these makes the whole parse null.
        val n = value.substring(colon + 1).toIntOrNull() ?: return null
        // The range is inclusive at both ends. With `max` = 3, "set_ice:3" passes and "set_ice:0"
        // fails. With `max` below 1 the range is empty, so every input is rejected.
        if (n !in 1..max) return null
        // The set is looked up only after the number is validated. An unknown set id still returns
        // null, so the result is non-null only when both halves are valid.
        val set = get(value.substring(0, colon)) ?: return null
        // Worked example: for "set_ice:2" with `max` = 3, the colon is at index 7 and the suffix
        // "2" parses to 2, which is in 1..3. `get("set_ice")` finds the entry, and the result is
        // that set paired with 2.
        return set to n
    }
}
