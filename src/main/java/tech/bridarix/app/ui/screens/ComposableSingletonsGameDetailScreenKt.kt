/*
 * Holds five reusable composable lambdas for the game detail screen. Each is built once through
 * androidx.compose.runtime.internal.b.b with a fixed integer key and stored as an internal val, so
 * callers get the same instance every time. Three take an unused leading b parameter plus the
 * composer and a changed mask, and two take only the composer and the mask. Every body tests the
 * mask first and then either draws its content or calls only composer.A(). The three box lambdas
 * share one node-building sequence: bracket calls on the composer, a measurePolicy from the
 * alignment, then five values written through the updater before the child is drawn.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.foundation.layout.c0
import androidx.compose.foundation.layout.k0
import androidx.compose.foundation.layout.p
import androidx.compose.foundation.lazy.b
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.n0
import androidx.compose.ui.node.f

import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LumaColors

/**
 * Shared composable lambdas used by GameDetailScreen.
 */
object `ComposableSingletons$GameDetailScreenKt` {
    /** 40dp-high full-width box with a centered 30dp gold progress indicator. */
    internal val `lambda$_1612059907`: (b, g, Int) -> Unit = androidx.compose.runtime.internal.b.b(-1612059907, false, { _: b, composer: g, changed: Int ->
        i.d(composer, "C153@6651L361:GameDetailScreen.kt#6cirlr")
        // The body runs only when changed and 0x11 differs from 16. For changed = 16, 16 and 0x11
        // = 16, so control goes to composer.A() below. For changed = 17 the result is 17, and for
        // changed = 0 it is 0, so both draw the content. The low bit of changed is passed as the
        // second argument.
        if (composer.D((changed and 0x11) != 16, changed and 1)) {
            // i.h here and i.g at the end both run only when i.c() is true, so the two sides are
            // guarded by the same check.
            if (i.c()) {
                i.h(-1612059907, changed, -1, "tech.bridarix.app.ui.screens.ComposableSingletons\$GameDetailScreenKt.lambda\$-1612059907.<anonymous> (GameDetailScreen.kt:153)")
            }
            // The box spans the full width at a fixed 40 dp height. With the 30 dp indicator
            // centred inside, 40 − 30 = 10 dp leaves 5 dp above and 5 dp below.
            val modifier = c0.g(
                k0.e(androidx.compose.ui.h.a_3, 0.0f, 1, null),
                androidx.compose.ui.unit.b.c(40.0f),
            )
            val alignment = androidx.compose.ui.b.a_3.e()
            // Each i.f(composer, key, …) opened here is matched by an i.e(composer) further down,
            // in reverse order, and composer.s() is matched by composer.T(). Adding or removing
            // one of these calls without its partner breaks the pairing that the closing block
            // relies on.
            i.f(composer, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo")
            val measurePolicy = p.c(alignment, false)
            i.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            // This is computed before the node is emitted and is written into it at the n0.b call,
            // alongside localMap and the materialized modifier.
            val compositeKeyHash = androidx.compose.runtime.e.b(composer, 0).hashCode()
            val localMap = composer.H()
            val materialized = androidx.compose.ui.g.c(composer, modifier)
            val factory = f.d_2.b()
            i.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (composer.v() !is androidx.compose.runtime.a<*>) {
                androidx.compose.runtime.e.c()
            }
            composer.s()
            // factory is used only on this branch. When composer.m() is true it is passed to
            // composer.x; otherwise composer.J() is called and no factory is used.
            if (composer.m()) {
                composer.x(factory)
            } else {
                composer.J()
            }
            // The five updater writes run in the same order in all three box lambdas:
            // measurePolicy, localMap, compositeKeyHash, the bare n0.c call, then materialized. A
            // change to one copy should be mirrored in the others.
            val updater = n0.a(composer)
            n0.d(updater, measurePolicy, f.d_2.d())
            n0.d(updater, localMap, f.d_2.f())
            n0.b(updater, compositeKeyHash, f.d_2.c())
            n0.c(updater, f.d_2.a())
            n0.d(updater, materialized, f.d_2.e())
            i.f(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            i.f(composer, 1925840089, "C159@6887L103:GameDetailScreen.kt#6cirlr")
            // Draws the 30 dp gold indicator. The 3 dp value is the third argument, and the
            // trailing integers are the same in every indicator call in this object.
            androidx.compose.material3.p.a(
                k0.k(androidx.compose.ui.h.a_3, androidx.compose.ui.unit.b.c(30.0f)),
                LumaColors.gold,
                androidx.compose.ui.unit.b.c(3.0f),
                0L,
                0,
                0.0f,
                composer,
                390,
                56,
            )
            // Closes the brackets opened above: two i.e calls for the inner box content,
            // composer.T() for composer.s(), then three i.e calls for the outer ones.
            i.e(composer)
            i.e(composer)
            composer.T()
            i.e(composer)
            i.e(composer)
            i.e(composer)
            if (i.c()) {
                i.g()
            }
        } else {
            // This is reached when the mask check fails. Nothing is drawn and no bracket is
            // opened, so no closing calls are needed.
            composer.A()
        }
    }) as (b, g, Int) -> Unit

    /** Note shown for games that were added to Luma manually. */
    internal val `lambda$_510404762`: (b, g, Int) -> Unit = androidx.compose.runtime.internal.b.b(-510404762, false, { _: b, composer: g, changed: Int ->
        i.d(composer, "C163@7110L84:GameDetailScreen.kt#6cirlr")
        // This is the same test as in the first lambda, since 1 and changed equals changed and 1.
        if (composer.D((changed and 0x11) != 16, 1 and changed)) {
            if (i.c()) {
                i.h(-510404762, changed, -1, "tech.bridarix.app.ui.screens.ComposableSingletons\$GameDetailScreenKt.lambda\$-510404762.<anonymous> (GameDetailScreen.kt:163)")
            }
            // Shows Russian note text for manually added games, with the second and third
            // arguments left null.
            Note(
                "Достижения показываются для игр из Steam. Эта игра добавлена в Luma вручную.",
                null,
                null,
                composer,
                6,
                6,
            )
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
    }) as (b, g, Int) -> Unit

    /** Note shown when the Steam game has no achievements. */
    internal val `lambda$_1458225217`: (b, g, Int) -> Unit = androidx.compose.runtime.internal.b.b(-1458225217, false, { _: b, composer: g, changed: Int ->
        i.d(composer, "C170@7490L42:GameDetailScreen.kt#6cirlr")
        if (composer.D((changed and 0x11) != 16, 1 and changed)) {
            if (i.c()) {
                i.h(-1458225217, changed, -1, "tech.bridarix.app.ui.screens.ComposableSingletons\$GameDetailScreenKt.lambda\$-1458225217.<anonymous> (GameDetailScreen.kt:170)")
            }
            Note(
                "У этой игры нет достижений в Steam",
                null,
                null,
                composer,
                6,
                6,
            )
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
    }) as (b, g, Int) -> Unit

    /** Full-size box with a centered 20dp lock icon tinted faint. */
    internal val `lambda$_1156015484`: (g, Int) -> Unit = androidx.compose.runtime.internal.b.b(-1156015484, false, { composer: g, changed: Int ->
        i.d(composer, "C422@18334L218:GameDetailScreen.kt#6cirlr")
        // With no leading parameter, the test uses the low two bits. For changed = 2, the check 2
        // != 2 is false, so composer.A() runs. For changed = 0, 1 or 3, the icon is drawn.
        if (composer.D((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(-1156015484, changed, -1, "tech.bridarix.app.ui.screens.ComposableSingletons\$GameDetailScreenKt.lambda\$-1156015484.<anonymous> (GameDetailScreen.kt:422)")
            }
            // Unlike the first box, this one fills the whole slot, so the 20 dp icon is centred in
            // whatever size the caller gives it.
            val modifier = k0.c(androidx.compose.ui.h.a_3, 0.0f, 1, null)
            val alignment = androidx.compose.ui.b.a_3.e()
            i.f(composer, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo")
            val measurePolicy = p.c(alignment, false)
            i.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val compositeKeyHash = androidx.compose.runtime.e.b(composer, 0).hashCode()
            val localMap = composer.H()
            val materialized = androidx.compose.ui.g.c(composer, modifier)
            val factory = f.d_2.b()
            i.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (composer.v() !is androidx.compose.runtime.a<*>) {
                androidx.compose.runtime.e.c()
            }
            composer.s()
            if (composer.m()) {
                composer.x(factory)
            } else {
                composer.J()
            }
            val updater = n0.a(composer)
            n0.d(updater, measurePolicy, f.d_2.d())
            n0.d(updater, localMap, f.d_2.f())
            n0.b(updater, compositeKeyHash, f.d_2.c())
            n0.c(updater, f.d_2.a())
            n0.d(updater, materialized, f.d_2.e())
            i.f(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            i.f(composer, 930831024, "C423@18425L105:GameDetailScreen.kt#6cirlr")
            // The description argument is null and the icon is sized to 20 dp.
            androidx.compose.material3.i.b(
                LumaIcons.lock,
                null,
                k0.k(androidx.compose.ui.h.a_3, androidx.compose.ui.unit.b.c(20.0f)),
                LumaColors.faint,
                composer,
                3510,
                0,
            )
            i.e(composer)
            i.e(composer)
            composer.T()
            i.e(composer)
            i.e(composer)
            i.e(composer)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
    }) as (g, Int) -> Unit

    /** Full-size box with a centered 28dp gold progress indicator. */
    internal val `lambda$2043686418`: (g, Int) -> Unit = androidx.compose.runtime.internal.b.b(2043686418, false, { composer: g, changed: Int ->
        i.d(composer, "C626@27029L224:GameDetailScreen.kt#6cirlr")
        if (composer.D((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(2043686418, changed, -1, "tech.bridarix.app.ui.screens.ComposableSingletons\$GameDetailScreenKt.lambda\$2043686418.<anonymous> (GameDetailScreen.kt:626)")
            }
            // This is the same slot-filling box as in the lock lambda, but it holds a 28 dp
            // indicator instead of the 30 dp one.
            val modifier = k0.c(androidx.compose.ui.h.a_3, 0.0f, 1, null)
            val alignment = androidx.compose.ui.b.a_3.e()
            i.f(composer, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo")
            val measurePolicy = p.c(alignment, false)
            i.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val compositeKeyHash = androidx.compose.runtime.e.b(composer, 0).hashCode()
            val localMap = composer.H()
            val materialized = androidx.compose.ui.g.c(composer, modifier)
            val factory = f.d_2.b()
            i.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (composer.v() !is androidx.compose.runtime.a<*>) {
                androidx.compose.runtime.e.c()
            }
            composer.s()
            if (composer.m()) {
                composer.x(factory)
            } else {
                composer.J()
            }
            val updater = n0.a(composer)
            n0.d(updater, measurePolicy, f.d_2.d())
            n0.d(updater, localMap, f.d_2.f())
            n0.b(updater, compositeKeyHash, f.d_2.c())
            n0.c(updater, f.d_2.a())
            n0.d(updater, materialized, f.d_2.e())
            i.f(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            i.f(composer, 2068350448, "C627@27124L103:GameDetailScreen.kt#6cirlr")
            androidx.compose.material3.p.a(
                k0.k(androidx.compose.ui.h.a_3, androidx.compose.ui.unit.b.c(28.0f)),
                LumaColors.gold,
                androidx.compose.ui.unit.b.c(3.0f),
                0L,
                0,
                0.0f,
                composer,
                390,
                56,
            )
            i.e(composer)
            i.e(composer)
            composer.T()
            i.e(composer)
            i.e(composer)
            i.e(composer)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.A()
        }
    }) as (g, Int) -> Unit
}
