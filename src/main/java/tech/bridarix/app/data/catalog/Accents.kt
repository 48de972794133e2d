package tech.bridarix.app.data.catalog

import androidx.compose.ui.graphics.Color

/** Accent colors by id; falls back to cosmetic set accents, then to the default. */
object Accents {
    private val plain = mapOf(
        "" to "#E8D9A8",      // default
        "blue" to "#5B8CFF",
        "pink" to "#F06292",
        "green" to "#4CD39A",
        "violet" to "#A279FF",
        "red" to "#FF6B6B",
        "orange" to "#FFA94D",
        "cyan" to "#4FD1E8",
    )

    /**
     * A null id looks up the "" default; plain ids are checked first, so a cosmetic set with the
     * same id never supplies its accent.
     */
    fun color(id: String?): Color {
        val key = id ?: ""
        plain[key]?.let { return hex(it) }
        CosmeticSets.get(key)?.let { return hex(it.accent) }
        return hex(plain.getValue(""))
    }
}
