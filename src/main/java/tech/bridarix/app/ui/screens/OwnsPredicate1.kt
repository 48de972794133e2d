package tech.bridarix.app.ui.screens

import androidx.compose.runtime.MutableState

/** Tells whether the item with the given id is among the owned ones. */
private class OwnsPredicate1(private val owned: MutableState<List<String>>) :
    (String) -> Boolean {
    /**
     * Passes the state holder rather than its list, leaving the read to owns.
     */
    override fun invoke(name: String): Boolean = owns(owned, name)
}
