package tech.bridarix.app.data.catalog

import androidx.compose.ui.graphics.Color
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Level catalog + badge tiers.
 *
 * Levels 1..100. L(n) = (n-1)² hours — later levels demand more (≈ n² hours).
 * Only the tier levels carry a badge; everything else still shows the level
 * number and levels up normally, it just isn't rewarded with a badge.
 */
object ProfileLevel {
    /**
     * Levels never exceed this; hoursFor, tierFor and fromHours all clamp to it.
     */
    const val MAX_LEVEL = 100

    /** Cumulative hours needed to REACH level [level] (clamped to the table). */
    fun hoursFor(level: Int): Double {
        val l = level.coerceIn(1, MAX_LEVEL)
        // Reaching level 5 takes (5-1)² = 16 hours; level 1 takes 0.
        return ((l - 1).toDouble() * (l - 1))
    }

    /** The badge tiers; everything between is level-only (no badge). */
    val tiers: List<LevelTier> = listOf(
        LevelTier(1, "Новичок", Color(0xFFC4CBD8), Color(0xFF6E788C)),
        LevelTier(5, "Игрок", Color(0xFF8EE6B0), Color(0xFF2E9E6A)),
        LevelTier(10, "Любитель", Color(0xFF8CD2FF), Color(0xFF2F7BE0)),
        LevelTier(18, "Энтузиаст", Color(0xFFBEB2FF), Color(0xFF5B49E0)),
        LevelTier(25, "Хардкорщик", Color(0xFFFF9CC0), Color(0xFFC92E6B)),
        LevelTier(35, "Ветеран", Color(0xFFFFBF8A), Color(0xFFE0602F)),
        LevelTier(45, "Легенда", Color(0xFFFFE28A), Color(0xFFD99A1F)),
        LevelTier(60, "Мастер", Color(0xFF9FF5F0), Color(0xFF1E9FB0)),
        LevelTier(75, "Гроссмейстер", Color(0xFFFFA8A8), Color(0xFFD02B3A)),
        LevelTier(90, "Бог игр", Color(0xFFFFF4C8), Color(0xFFFF7A2E)),
    )

    /**
     * Tiers are ascending and the first starts at 1, so after clamping `last` always finds a
     * match.
     */
    fun tierFor(level: Int): LevelTier =
        tiers.last { it.fromLevel <= level.coerceIn(1, MAX_LEVEL) }

    // L(n) = ((n-1)²) hours reach level n. So for H hours:
    //   (n-1)² ≤ H < n²  ⟺  n-1 = floor(sqrt(H))  ⟹  n = floor(sqrt(H)) + 1.
    fun fromHours(hours: Double): LevelInfo {
        val h = hours.coerceAtLeast(0.0)
        // 30 hours gives floor(sqrt(30)) + 1 = 6; 9801 hours or more caps at 100.
        val n = (floor(sqrt(h)).toInt() + 1).coerceIn(1, MAX_LEVEL)
        val tier = tierFor(n)
        val nextTier = tiers.firstOrNull { it.fromLevel > n }
        // hoursFor(101) clamps to 100, so hi equals lo and progress would be 0/0.
        if (n == MAX_LEVEL) {
            return LevelInfo(n, h, 1.0, null, tier, null)
        }
        val lo = hoursFor(n)
        val hi = hoursFor(n + 1)
        // 30 hours at level 6: (30 - 25) / (36 - 25) ≈ 0.45.
        val progress = ((h - lo) / (hi - lo)).coerceIn(0.0, 1.0)
        return LevelInfo(n, h, progress, hi, tier, nextTier)
    }
}
