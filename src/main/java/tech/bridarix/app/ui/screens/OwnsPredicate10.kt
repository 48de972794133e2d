/*
 * Wraps the owned-id state as a String-to-Boolean function; each call delegates to owns.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.runtime.MutableState

private class OwnsPredicate10(private val owned: MutableState<List<String>>) :
    (String) -> Boolean {
    override fun invoke(name: String): Boolean = owns(owned, name)
}
