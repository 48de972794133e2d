/*
 * Holds a fixed, in-memory catalog of avatar frames and answers two queries over it: lookup by id
 * and the list of frames a user may pick. Level frames are written out directly. Purchasable ones
 * are built through shop() and its wrapper set(), which fill in a zero level, an empty ring, the
 * shop flag, a price and a rarity. get() and unlocked() both scan the single all list in order, so
 * that order decides which entry wins on a shared id and the order that unlocked() returns.
 */
package tech.bridarix.app.data.catalog

/**
 * Встроенный каталог рамок аватаров.
 */
object Frames {

    /**
     * Entries are built once, when the object is first accessed, and the empty-id entry is what
     * get(null) and get("") return. Level frames have thresholds 1, 1, 5, 10, 15, 25, 30, 45, 55
     * and 75. Every entry made by shop() or set() has requiredLevel 0 and isShop set, so only
     * ownership unlocks those.
     */
    val all: List<FrameDef> = listOf(
        // Пустой id — «без рамки»; в список доступных рамок не попадает.
        FrameDef(id = "", name = "Без рамки", requiredLevel = 1, ring = emptyList(), speed = 0.0, glow = false),

        // Уровневые рамки.
        FrameDef(id = "frost", name = "Иней", requiredLevel = 1,
            ring = listOf("#FFFFFF", "#A9C4E8", "#FFFFFF"), speed = 0.0, glow = false,
            image = FrameImage("frost.png", 1, 1, 384, 0.0, 0.78)),
        FrameDef(id = "mint", name = "Мята", requiredLevel = 1,
            ring = listOf("#7CF0C0", "#2BB58A", "#7CF0C0"), speed = 0.0, glow = false,
            image = FrameImage("mint.png", 1, 1, 384, 0.0, 0.66)),
        FrameDef(id = "dawn", name = "Рассвет", requiredLevel = 5,
            ring = listOf("#FF9A5A", "#FF5E7E", "#B04BFF", "#FF5E7E", "#FF9A5A"), speed = 12.0, glow = false,
            image = FrameImage("dawn.png", 1, 1, 384, 0.0, 0.72)),
        FrameDef(id = "neon", name = "Неон", requiredLevel = 10,
            ring = listOf("#00E5FF", "#3D5AFE", "#E040FB", "#3D5AFE", "#00E5FF"), speed = 8.0, glow = true),
        FrameDef(id = "neon2", name = "Неон II", requiredLevel = 15,
            ring = listOf("#FF3B3B", "#7A0010", "#FF3B3B"), speed = 0.0, glow = false,
            image = FrameImage("neon2.png", 1, 1, 384, 0.0, 0.7)),
        FrameDef(id = "gold", name = "Золото", requiredLevel = 25,
            ring = listOf("#FFE08A", "#C9A24B", "#7A5A14", "#C9A24B", "#FFE08A"), speed = 18.0, glow = false,
            3.5),
        FrameDef(id = "gold2", name = "Золото II", requiredLevel = 30,
            ring = listOf("#7FD6D2", "#1F6F78", "#7FD6D2"), speed = 0.0, glow = false,
            image = FrameImage("gold2.png", 1, 1, 384, 0.0, 0.6)),
        FrameDef(id = "aurora", name = "Аврора", requiredLevel = 45,
            ring = listOf("#46F2B0", "#38B6FF", "#9B6BFF", "#FF6BD6", "#9B6BFF", "#38B6FF", "#46F2B0"),
            speed = 9.0, glow = true,
            image = FrameImage("aurora.png", 1, 1, 384, 0.0, 0.74)),
        FrameDef(id = "crown", name = "Корона", requiredLevel = 55,
            ring = listOf("#FFF1B0", "#FFC24B", "#FF7A3D", "#FF3D6E", "#FFC24B", "#FFF1B0"),
            speed = 7.0, glow = true, 2.8,
            image = FrameImage("crown.png", 1, 1, 384, 0.0, 0.52, false, false, -0.18, 0.04, 13.0)),
        FrameDef(id = "cosmos", name = "Космос", requiredLevel = 75,
            ring = listOf("#7B5CFF", "#00D1FF", "#FF4FD8", "#00D1FF", "#7B5CFF"), speed = 6.0, glow = true, 2.4,
            image = FrameImage("cosmos.png", 1, 1, 384, 0.0, 0.54)),

        // ── Рамки магазина: открываются только покупкой ──
        shop("shop_fire", "Пламя", FrameImage("shop_fire.sheet.png", 45, 7, 256, 12.0, 0.66), 50, "Редкая"),
        shop("shop_roses", "Тёмные розы", FrameImage("shop_roses.sheet.png", 36, 6, 256, 12.0, 0.6), 50, "Редкая"),

        shop("shop_snake", "Змеиное кольцо", FrameImage("shop_snake.sheet.png", 40, 7, 256, 12.0, 0.72), 100, "Эпическая"),
        shop("shop_tentacles", "Из глубин", FrameImage("shop_tentacles.sheet.png", 59, 8, 256, 12.0, 0.55), 100, "Эпическая"),

        shop("shop_wings", "Павший ангел",
            FrameImage("shop_wings.sheet.png", 24, 5, 256, 12.0, 0.58, false, true, 0.0, 0.07), 150, "Легендарная"),
        shop("rune_ring", "Рунный круг", FrameImage("rune_ring.sheet.png", 12, 8, 256, 6.0, 0.62), 100, "Эпическая"),
        shop("thorn_wreath", "Терновый венец", FrameImage("thorn_wreath.sheet.png", 32, 8, 256, 17.0, 0.585), 150, "Легендарная"),

        // ── Легендарные рамки-наборы по 350 — анимированные sprite-sheet'ы ──
        set("set_masks", "Маскарад", "set_masks_v3.sheet.png", 100, 0.497),
        set("set_vampyre", "Ночь вампира", "set_vampyre_v3.sheet.png", 117, 0.520),
        set("set_eyes", "Взгляд бездны", "set_eyes_v3.sheet.png", 116, 0.511),
        set("set_obsidian", "Сердце вулкана", "set_obsidian_v3.sheet.png", 111, 0.618),
        set("set_taro", "Оракул", "set_taro_v3.sheet.png", 111, 0.497),
        set("set_water", "Морская ведьма", "set_water_v3.sheet.png", 98, 0.502),
        set("set_mushrooms", "Ведьмино болото", "set_mushrooms_v3.sheet.png", 96, 0.521),
        set("set_spider", "Склеп", "set_spider_v3.sheet.png", 117, 0.540),
        set("set_crow", "Вороново крыло", "set_crow_v3.sheet.png", 119, 0.571),
        set("set_ice", "Ледяная пещера", "set_ice_v3.sheet.png", 99, 0.553),
        set("set_chains", "Призрачная темница", "set_chains_v3.sheet.png", 109, 0.579),
        set("set_dragon", "Логово дракона", "set_dragon_v3.sheet.png", 119, 0.486),
        set("set_mechanism", "Мастерская", "set_mechanism_v3.sheet.png", 118, 0.484),
        set("set_astrolabe", "Звёздочёт", "set_astrolabe_v3.sheet.png", 100, 0.504),
    )

    /** Рамка магазина: уровень не требуется — открывается только покупкой. */
    private fun shop(id: String, name: String, image: FrameImage, price: Int, rarity: String): FrameDef =
        FrameDef(id = id, name = name, requiredLevel = 0, ring = emptyList(), speed = 0.0,
            glow = false, image = image, isShop = true, shopPrice = price, shopRarity = rarity)

    /**
     * Легендарная рамка-набор по 350 — анимированный sprite-sheet.
     * @param file   файл sprite-sheet'а
     * @param frames сколько кадров использовать
     * @param scale  масштаб анимации относительно рамки
     */
    private fun set(id: String, name: String, file: String, frames: Int, scale: Double): FrameDef =
        shop(id, name, FrameImage(file, frames, 8, 256, 24.0, scale), 350, "Легендарная")

    /**
     * Exact, case-sensitive match on id, unlike unlocked(), which compares owned ids ignoring
     * case. It returns null when no entry matches: get("Frost") gives null while get("frost")
     * gives the frame.
     */
    fun get(id: String?): FrameDef? {
        // Null is folded into the empty id, so a missing selection resolves to the no-frame entry
        // rather than to null.
        val key = id ?: ""
        // A linear scan of the whole catalog; since the ids in the list are unique, the first
        // match is the only match.
        return all.firstOrNull { it.id == key }
    }

    /** Рамки, доступные пользователю: по уровню или по покупке в магазине. Пустая рамка не входит. */
    fun unlocked(level: Int, owned: Collection<String>): List<FrameDef> =
        all.filter { f ->
            if (f.id.isEmpty()) return@filter false
            // Shop frames ignore level entirely. Level 100 without ownership leaves shop_fire
            // locked, while owned = ["SHOP_FIRE"] unlocks it because case is ignored. Other frames
            // open at level >= requiredLevel, so level 12 yields frost, mint, dawn and neon, in
            // catalog order.
            if (f.isShop) owned.any { it.equals(f.id, ignoreCase = true) }
            else level >= f.requiredLevel
        }
}
