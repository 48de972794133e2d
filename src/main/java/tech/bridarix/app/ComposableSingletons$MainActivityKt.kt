/*
 * Holds two cached composable lambdas made with composableLambdaInstance, each keyed by the same
 * number it passes to traceEventStart. The first draws LumaTheme with an accent color and passes
 * the second lambda as content, and the second draws LumaApp. Both bodies follow one pattern.
 * shouldExecute gets whether changed's low two bits differ from 2, along with its lowest bit. When
 * it returns false, skipToGroupEnd skips the body. Trace start and end calls bracket the work only
 * while tracing is active.
 */
package tech.bridarix.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.catalog.Accents
import tech.bridarix.app.ui.LumaApp
import tech.bridarix.app.ui.theme.LumaTheme

object `ComposableSingletons$MainActivityKt` {
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$-447256836`: Function2<Composer, Int, Unit> = composableLambdaInstance(-447256836, false) { composer: Composer, changed: Int ->
      sourceInformation(composer, "C30@1157L101:MainActivity.kt#y5000s")
      if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(-447256836, changed, -1, "tech.bridarix.app.ComposableSingletons${'$'}MainActivityKt.lambda$-447256836.<anonymous> (MainActivity.kt:30)")
        }
        // The accent comes from Accents.color given LumaSession.me?.accentId, which is null
        // whenever LumaSession.me is null. The content is the second lambda below, read only when
        // this body runs.
        LumaTheme(Accents.color(LumaSession.me?.accentId), `ComposableSingletons$MainActivityKt`.`lambda$-1396480420`, composer, 48, 0)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
    } as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val `lambda$-1396480420`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1396480420, false) { composer: Composer, changed: Int ->
      sourceInformation(composer, "C31@1235L9:MainActivity.kt#y5000s")
      if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(-1396480420, changed, -1, "tech.bridarix.app.ComposableSingletons${'$'}MainActivityKt.lambda$-1396480420.<anonymous> (MainActivity.kt:31)")
        }
        LumaApp(composer, 0)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
    } as Function2<Composer, Int, Unit>
}
