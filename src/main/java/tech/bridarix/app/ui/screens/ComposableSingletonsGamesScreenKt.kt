/*
 * Holds one reusable composable lambda, built once with a fixed integer key, that draws the
 * library search field's placeholder text in the faint colour, or calls only composer.A() when the
 * mask check fails.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.material3.w
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

import tech.bridarix.app.ui.theme.LumaColors

/**
 * Shared composable lambdas used by GamesScreen.
 */
object `ComposableSingletons$GamesScreenKt` {
    /** Placeholder text of the library search field, tinted faint. */
    internal val `lambda$_1608348613`: (g, Int) -> Unit = b.b(-1608348613, false, { composer: g, changed: Int ->
        i.d(composer, "C130@5758L53:GamesScreen.kt#6cirlr")
        // For changed = 2, the check 2 != 2 is false, so only composer.A() runs. Any other value
        // in the low two bits draws the text.
        if (composer.D((changed and 3) != 2, 1 and changed)) {
            if (i.c()) {
                i.h(-1608348613, changed, -1, "tech.bridarix.app.ui.screens.ComposableSingletons\$GamesScreenKt.lambda\$-1608348613.<anonymous> (GamesScreen.kt:130)")
            }
            // Only the text and the colour are set. The remaining arguments are nulls and zeros,
            // and the trailing integers are kept as passed.
            w.b(
                "Поиск по библиотеке",
                null,
                LumaColors.faint,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                390,
                0,
                262138,
            )
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
    }) as (g, Int) -> Unit
}
