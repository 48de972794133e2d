/*
 * Holds two lambdas, each built once through b.b under the key that appears in its name. Each
 * lambda runs only the composer.D test on its changed bits, plus i.h and i.g calls under i.c().
 * When the test is false, it calls composer.A() instead.
 */
package tech.bridarix.app.ui.components

import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

/**
 * Composable lambda singletons for ProfileArt. Both lambdas emit nothing.
 */
object `ComposableSingletons$ProfileArtKt` {

  internal val `lambda$-232121887`: (g, Int) -> Unit = b.b(
      -232121887,
      false,
      { composer: g, changed: Int ->
        i.d(composer, "C:ProfileArt.kt#mxsy8u")
        // changed = 2 makes the test false and leads to composer.A(); any other value of the low
        // two bits, such as 3, runs the body, whose only calls are i.h and i.g under i.c().
        if (composer.D((changed and 3) != 2, changed and 1)) {
          if (i.c()) {
            i.h(-232121887, changed, -1, "tech.bridarix.app.ui.components.ComposableSingletons${'$'}ProfileArtKt.lambda${'$'}-232121887.<anonymous> (ProfileArt.kt:95)")
          }
          if (i.c()) {
            i.g()
          }
        } else {
          composer.A()
        }
      }) as (g, Int) -> Unit

  internal val `lambda$-1730338947`: (g, Int) -> Unit = b.b(
      -1730338947,
      false,
      { composer: g, changed: Int ->
        i.d(composer, "C:ProfileArt.kt#mxsy8u")
        if (composer.D((changed and 3) != 2, changed and 1)) {
          if (i.c()) {
            i.h(-1730338947, changed, -1, "tech.bridarix.app.ui.components.ComposableSingletons${'$'}ProfileArtKt.lambda${'$'}-1730338947.<anonymous> (ProfileArt.kt:123)")
          }
          if (i.c()) {
            i.g()
          }
        } else {
          composer.A()
        }
      }) as (g, Int) -> Unit
}
