package tech.bridarix.app.social

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import tech.bridarix.app.AppRule

/** A phone screen tall enough that the long screens (home, profile) show whole without scrolling. */
const val TALL = "w400dp-h2600dp"

/** Replaces the text of the field labelled [label], then lets a frame pass as typing would. */
fun AppRule.type(label: String, text: String) {
    compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    advance(100)
}

/** The tap target of the EditProfile tile captioned [caption]: the tile's box sits right above its caption. */
fun AppRule.tile(caption: String): SemanticsNodeInteraction {
    val c = node(caption).fetchSemanticsNode().boundsInRoot
    val tiles = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))
    val i = tiles.fetchSemanticsNodes().indexOfFirst {
        val b = it.boundsInRoot
        c.center.x in b.left..b.right && b.bottom <= c.top + 1 && c.top - b.bottom < 40
    }
    check(i >= 0) { "no tile above «$caption»" }
    return tiles[i]
}

/** What the screen shows now (texts and field values), for failure messages. */
fun AppRule.dump(): String = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
    .fetchSemanticsNodes().mapNotNull { n ->
        n.config.firstOrNull { it.key.name == "Text" || it.key.name == "EditableText" }?.value?.toString()
    }.joinToString(" | ")
