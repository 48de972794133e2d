/*
 * Holds one composable lambda instance that renders LumaRoot, created once when the object is
 * first used.
 */
package tech.bridarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Hilfssingleton für den LumaRoot-Composable-Lambda-Cache. */
internal object ComposableSingletons {
    val lumaRoot = composableLambdaInstance(
        -486420432, false,
        @Composable { LumaRoot() },
    )
}
