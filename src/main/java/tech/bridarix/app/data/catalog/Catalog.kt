/*
 * Turns hex color strings into Compose Colors, with a fixed fallback.
 */
package tech.bridarix.app.data.catalog

import androidx.compose.ui.graphics.Color

fun hex(value: String): Color {
    val s = value.removePrefix("#")
    return try {
        when (s.length) {
            // Six digits get an FF alpha prefix, so the color is opaque.
            6 -> Color(("FF$s").toLong(16))
            8 -> Color(s.toLong(16))
            else -> Color(0xFFC8C8D2)
        }
    } catch (e: NumberFormatException) {
        Color(0xFFC8C8D2)
    }
}
