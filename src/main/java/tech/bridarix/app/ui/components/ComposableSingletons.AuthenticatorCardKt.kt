/*
 * Holds three lambdas, each built once through b.b under the same integer key that appears in its
 * field name and its i.h call. Each lambda first tests its changed bits through composer.D. When
 * the test is true, it calls w.b with a fixed string and fixed styling, bracketed by i.h and i.g
 * whenever i.c() holds. When the test is false, it only calls composer.A().
 */
package tech.bridarix.app.ui.components

import androidx.compose.foundation.layout.h0
import androidx.compose.material3.w
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import androidx.compose.ui.text.font.k
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/**
 * Composable lambda singletons for the delete-code dialog of AuthenticatorCard.
 */
object `ComposableSingletons$AuthenticatorCardKt` {
    /**
     * Dialog title: "Удалить код?" in the display font.
     */
    internal val `lambda$-908924800`: (g, Int) -> Unit = b.b(
        -908924800,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C285@12233L70:AuthenticatorCard.kt#mxsy8u")
            // The low two bits are masked: changed = 2 gives 2 != 2, which is false, so only the
            // else branch runs, while 3 or 0 gives true; bit 0 of changed is passed as the second
            // argument.
            if (composer.D((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(-908924800, changed, -1, "tech.bridarix.app.ui.components.ComposableSingletons${'$'}AuthenticatorCardKt.lambda${'$'}-908924800.<anonymous> (AuthenticatorCard.kt:285)")
                }
                // LumaFonts.display is read on every run of the body and goes in the eighth slot,
                // with 18 passed through androidx.compose.ui.unit.i.d in the fifth.
                val display = LumaFonts.display
                w.b(
                    "Удалить код?", null, 0L, null, androidx.compose.ui.unit.i.d(18), null, null, display, 0L,
                    null, null, 0L, 0, false, 0, 0, null, null, composer, 24582, 0, 261998,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.A()
            }
        },
    ) as (g, Int) -> Unit

    /**
     * Content of the confirm text button: "Удалить" in the danger color.
     */
    internal val `lambda$701389433`: (h0, g, Int) -> Unit = b.b(
        701389433,
        false,
        { _: h0, composer: g, changed: Int ->
            i.d(composer, "C301@12975L72:AuthenticatorCard.kt#mxsy8u")
            // With three parameters the mask is 0x11 (bits 0 and 4): changed = 16 gives false and
            // reaches composer.A(), while 17 or 0 gives true; the h0 argument is ignored.
            if (composer.D((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(701389433, changed, -1, "tech.bridarix.app.ui.components.ComposableSingletons${'$'}AuthenticatorCardKt.lambda${'$'}701389433.<anonymous> (AuthenticatorCard.kt:301)")
                }
                // Unlike the dismiss lambda, this call passes k.j.a() in the seventh slot besides
                // LumaColors.danger in the third.
                w.b(
                    "Удалить", null, LumaColors.danger, null, 0L, null, k.j.a(), null, 0L,
                    null, null, 0L, 0, false, 0, 0, null, null, composer, 1573254, 0, 262074,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.A()
            }
        },
    ) as (h0, g, Int) -> Unit

    /**
     * Content of the dismiss text button: "Отмена" in the muted color.
     */
    internal val `lambda$1228783483`: (h0, g, Int) -> Unit = b.b(
        1228783483,
        false,
        { _: h0, composer: g, changed: Int ->
            i.d(composer, "C303@13139L40:AuthenticatorCard.kt#mxsy8u")
            if (composer.D((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(1228783483, changed, -1, "tech.bridarix.app.ui.components.ComposableSingletons${'$'}AuthenticatorCardKt.lambda${'$'}1228783483.<anonymous> (AuthenticatorCard.kt:303)")
                }
                w.b(
                    "Отмена", null, LumaColors.muted, null, 0L, null, null, null, 0L,
                    null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 262138,
                )
                // The closing i.g() sits under the same i.c() check as the opening i.h call, so
                // the two calls stay paired.
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.A()
            }
        },
    ) as (h0, g, Int) -> Unit
}
