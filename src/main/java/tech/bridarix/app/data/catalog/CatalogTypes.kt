package tech.bridarix.app.data.catalog

import androidx.compose.ui.graphics.Color
import tech.bridarix.app.data.LumaSession

// Value types of the built-in catalogs.

/** An avatar frame: a colour ring ([ring], turning once per [speed] s) or a PNG [image]. */
data class FrameDef(
    val id: String,
    val name: String,
    val requiredLevel: Int,
    val ring: List<String>,
    val speed: Double,
    val glow: Boolean,
    val ringWidth: Double = 0.0,
    val image: FrameImage? = null,
    val isShop: Boolean = false,
    val shopPrice: Int = 0,
    val shopRarity: String = "",
)

/**
 * A frame picture from the backend's media: one PNG, or a sprite sheet of [frames] cells of
 * [frameSize] px in [columns] columns played at [fps]. [avatarScale] is the avatar's share of the
 * picture; the offsets are in avatar sizes.
 */
data class FrameImage(
    val file: String,
    val frames: Int,
    val columns: Int,
    val frameSize: Int,
    val fps: Double,
    val avatarScale: Double,
    val behind: Boolean = false,
    val behindCap: Boolean = false,
    val offsetX: Double = 0.0,
    val offsetY: Double = 0.0,
    val rotate: Double = 0.0,
) {
    val url: String get() = LumaSession.api.media("/media/frames/$file").orEmpty()
    val isAnimated: Boolean get() = frames > 1
}

/** A level reached by hours played, with its progress towards the next one. */
data class LevelInfo(
    val level: Int,
    val hours: Double,
    val progress: Double,
    val nextHours: Double?,
    val tier: LevelTier,
    val nextTier: LevelTier?,
) {
    val isMax: Boolean get() = level >= ProfileLevel.MAX_LEVEL
}

/** A level tier from [fromLevel], with its name and two colours. */
data class LevelTier(
    val fromLevel: Int,
    val name: String,
    val light: Color,
    val deep: Color,
)

enum class BadgeTier { Bronze, Silver, Gold, Platinum }

/** An achievement badge; [glyph] is a key of [AchBadges.glyphs]. */
data class AchBadgeDef(
    val key: String,
    val glyph: String,
    val tier: BadgeTier,
    val name: String,
)

/** A themed cosmetic set: accent, nick colours, glow (ARGB), badge effects, banner and sprites. */
data class CosmeticSet(
    val id: String,
    val key: String,
    val name: String,
    val accent: String,
    val nickColors: List<String>,
    val glow: String,
    val badgeFx: List<String>,
    val nickNames: List<String>,
) {
    val bannerUrl: String get() = LumaSession.api.media("/media/sets/$id/banner.png").orEmpty()

    /** The set's sprite [n] of [pose]. */
    fun spriteUrl(pose: String, n: Int): String? = LumaSession.api.media("/media/sets/$id/${pose}_$n.png")
}

enum class NickLook { Gradient, Neon, Flow, Term, Stripes }

/**
 * A nick style (value `nick:<key>`). The renderer reads [textShadow] as [glow] (the text-shadow
 * colour, empty for none); the catalog's `glow` flag is not drawn.
 */
class NickStyleDef(
    val key: String,
    val name: String,
    val minLevel: Int,
    val colors: List<String>,
    val bold: Boolean,
    val look: NickLook,
    val textShadow: String? = null,
    val textStroke: Boolean = false,
    val uppercase: Boolean = false,
    val shimmer: Boolean = false,
    val animSec: Double = 0.0,
    glow: Boolean = false,
    val vertical: Boolean = false,
    val bounce: Boolean = false,
) {
    val glow: String get() = textShadow.orEmpty()
}
