/*
 * Runs one of many small actions on the captured payload, chosen by kind, and casts payload to the
 * type that branch expects; a mismatched pair fails with ClassCastException. The branches
 * invalidate nodes, fetch services, build serialization descriptors, flush observed change sets,
 * create shaders and save state into a bundle. A kind outside 0 to 28 falls to the last branch,
 * which fires a RemoteAction's PendingIntent.
 */
package unnamed

import android.app.ActivityOptions
import android.app.PendingIntent
import android.app.RemoteAction
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager

class SwitchFunction(@JvmField val payload: Any?, @JvmField val kind: Byte) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind.toInt()) {
            0 -> {
                NodeUtils.invalidateDraw(payload as DrawingNode)
                Unit
            }
            8 -> {
                payload as ValueBox
                val view = payload.value as View
                // getSystemService may return null; the !! turns that into a NullPointerException
                // instead of a null result.
                val service = view.context.getSystemService("input_method")!!
                service as InputMethodManager
            }
            9 -> {
                payload as androidx.compose.foundation.lazy.d
                payload.i().n
            }
            13 -> {
                payload as UnitTypeSerializer
                // The payload goes into BuilderLambda with selector 22, which serves as the
                // descriptor's builder, with no type parameters.
                kotlinx.serialization.descriptors.c.c(
                    "kotlin.Unit",
                    StructureKinds.OBJECT,
                    arrayOf<kotlinx.serialization.descriptors.b>(),
                    BuilderLambda(payload, 22)
                )
            }
            26 -> {
                payload as ActionElement
                // handledState must hold a Boolean. onAction runs only while it is false, and a
                // null onAction is skipped.
                val handled = payload.handledState.value as Boolean
                if (!handled) {
                    payload.onAction?.invoke()
                }
                Unit
            }
            27 -> {
                payload as StateObserver
                // The whole flush repeats while hasPendingChanges reports more, so changes
                // recorded during a pass are delivered by a later pass.
                do {
                    synchronized(payload.lock) {
                        // isSending stops re-entry under the reentrant lock. If it is already set,
                        // this pass sends nothing and only the pending check runs.
                        if (!payload.isSending) {
                            payload.isSending = true
                            try {
                                val scopes = payload.scopes
                                val content = scopes.content
                                val size = scopes.size
                                for (index in 0 until size) {
                                    val scope = content[index] as ObservedScope
                                    val changes = scope.changes
                                    val onChanged = scope.onChanged
                                    val elements = changes.elements
                                    val metadata = changes.metadata
                                    // lastIndex is metadata.size - 2. When that is below zero, no
                                    // group is scanned and the set is just cleared.
                                    val lastIndex = metadata.size - 2
                                    // Each metadata word covers eight slots; a slot byte below 0x80 marks a stored element
                                    if (lastIndex >= 0) {
                                        var group = 0
                                        while (true) {
                                            var word = metadata[group]
                                            // The masked value equals the mask only when every
                                            // byte has its top bit set and its lowest bit clear.
                                            // Such a group has no byte below 0x80, so it is
                                            // skipped.
                                            if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
                                                // For a group before lastIndex, (group -
                                                // lastIndex).inv() ushr 31 is 0, giving 8 slots. At
                                                // lastIndex the difference is 0, its inv is -1, and
                                                // ushr 31 gives 1, so 7 slots.
                                                val slotCount = 8 - ((group - lastIndex).inv() ushr 31)
                                                for (slot in 0 until slotCount) {
                                                    if ((word and 0xffL) < 128L) {
                                                        // Shifting word right one byte per slot keeps the
                                                        // current slot's marker in the low byte. The element
                                                        // index is group*8 + slot; for example, group 2 and
                                                        // slot 3 read elements[19].
                                                        onChanged.invoke(elements[(group shl 3) + slot])
                                                    }
                                                    word = word shr 8
                                                }
                                                // Only the last group yields fewer than 8 slots, so
                                                // this break ends the scan there.
                                                if (slotCount != 8) {
                                                    break
                                                }
                                            }
                                            if (group == lastIndex) {
                                                break
                                            }
                                            group++
                                        }
                                    }
                                    // The set is cleared after its callbacks, so the next pass
                                    // sees only changes recorded after this one. If onChanged
                                    // throws, this line is not reached.
                                    changes.clear()
                                }
                            } finally {
                                // The reset sits in finally, so an exception from onChanged does
                                // not leave isSending set and block every later flush.
                                payload.isSending = false
                            }
                        }
                    }
                } while (payload.hasPendingChanges())
                Unit
            }
            28 -> {
                payload as TextLayoutNode
                // Clears cachedLayout before invalidating semantics, measurement and draw on the
                // same node. This branch returns true rather than Unit.
                payload.cachedLayout = null
                SemanticsUtils.invalidateSemantics(payload)
                MeasureUtils.invalidateMeasurement(payload)
                NodeUtils.invalidateDraw(payload)
                true
            }
            12 -> {
                payload as kotlinx.coroutines.channels.e
                kotlinx.coroutines.channels.i.b(payload.d()) as ChannelItem?
            }
            25 -> {
                payload as androidx.compose.material3.r
                payload.c
            }
            23 -> {
                payload as ArrayList<*>
                (payload.get(0) as kotlin.reflect.j).f()
            }
            24 -> {
                payload as ShaderHolder
                val sizeState = payload.sizeState
                // A shader is built from the stored size only when that size differs from the
                // constant compared here and c.d returns false for it. Otherwise the branch yields
                // null.
                if ((sizeState.value as androidx.compose.ui.geometry.c).a != 9205357640488583168L &&
                    !androidx.compose.ui.geometry.c.d((sizeState.value as androidx.compose.ui.geometry.c).a)
                )
                    payload.brush.createShader_uvyYCjk((sizeState.value as androidx.compose.ui.geometry.c).a)
                else
                    null
            }
            11 -> {
                payload as DismissAction
                payload.onDismiss.invoke()
                Unit
            }
            1 -> {
                payload as ContentHolder
                payload.content()
            }
            3 -> {
                payload as CachedResult
            }
            21 -> {
                payload
            }
            17 -> {
                payload as LazyStateHolder
                val factory = payload.factory
                val value = payload.initialValue
                // Needs initialValue. When it is null, Checks.illegalState is called with a
                // message, and null is the result if that call returns.
                if (value != null) {
                    (factory.value as (Any?, Any?) -> Any?).invoke(payload, value)
                } else {
                    Checks.illegalState("Value should be initialized")
                    null
                }
            }
            4 -> {
                payload as ScrollTarget
                ScrollTargetPosition(payload, 0f)
            }
            19 -> {
                payload as ObservedComponent
                // Registers a new ComponentObserver that wraps the payload with the payload's own
                // registry.
                payload.registry().register(ComponentObserver(payload))
                Unit
            }
            22 -> {
                payload as DescriptorInfo
                DescriptorUtils.combine(payload, payload.typeParameters)
            }
            7 -> {
                payload as kotlinx.coroutines.o
                ContextUtils.jobOf(payload.coroutineContext)
            }
            5 -> {
                payload as LazyValue
                payload.compute()
            }
            6 -> {
                payload as ClosableSession
                payload.close()
                Unit
            }
            10 -> {
                payload as TextInputSession
                BaseInputConnection(payload.view, false)
            }
            15 -> {
                payload as PolymorphicTypeSerializer
                // Builds an OPEN polymorphic descriptor with no type parameters, using
                // BuilderLambda selector 26 as its builder. It is then tied to baseClass through
                // ClassBoundDescriptor.
                val descriptor = kotlinx.serialization.descriptors.c.c(
                    "kotlinx.serialization.Polymorphic",
                    PolymorphicKinds.OPEN,
                    arrayOf<kotlinx.serialization.descriptors.b>(),
                    BuilderLambda(payload, 26)
                )
                ClassBoundDescriptor(descriptor, payload.baseClass)
            }
            20 -> {
                payload as LocalValuesNode
                // localValues holds the current composition-local rect or null. resolvedValues
                // copies its four edges into a ResolvedRect, or becomes null along with it.
                val rect = CompositionLocalUtils.currentValueOf(payload, androidx.compose.foundation.n.a()) as RectValues?
                payload.localValues = rect
                payload.resolvedValues = if (rect == null)
                    null
                else
                    ResolvedRect(rect.left, rect.top, rect.right, rect.bottom)
                Unit
            }
            2 -> {
                payload as Array<Any?>
                payload.iterator()
            }
            14 -> {
                payload as SizeFraction
                val unusedDefault = androidx.compose.material3.o.a_3
                // NodeUtils.lerp takes SizeRange.START, SizeRange.END and the fraction the payload
                // returns, and the result is wrapped as Dp.
                androidx.compose.ui.unit.Dp(NodeUtils.lerp(SizeRange.START, SizeRange.END, payload.invoke()))
            }
            18 -> {
                payload as SavedStateEntry
                val saver = payload.saver

                if (saver == null)
                    null
                else {
                    // Each entry of this map becomes a pair for bundleOf. Every key must be a
                    // String or the cast throws, and an empty map gives an empty array.
                    val map: Map<*, *> = kotlin.collections.s.H()
                    val pairs = if (map.isEmpty()) {
                        arrayOf<Pair<String, Any?>>()
                    } else {
                        val list = ArrayList<Pair<String, Any?>>(map.size)
                        for ((key, value) in map) {
                            list.add((key as String) to value)
                        }
                        list.toTypedArray()
                    }
                    val bundle = BundleUtils.bundleOf(*pairs)

                    // The saver writes into the bundle. If the bundle is still empty afterwards,
                    // the branch returns null instead of the bundle.
                    saver.saveTo(bundle)
                    if (!bundle.isEmpty())
                        bundle
                    else
                        null
                }
            }
            16 -> {
                payload as PullFraction
                val unusedDefault = androidx.compose.material3.pulltorefresh.a.a_3
                // Any fraction of 1f or more maps to 1f, and anything below maps to 0.3f; for
                // example, 0.99 gives 0.3f.
                if (payload.invoke() >= 1f)
                    1f
                else
                    0.3f
            }
            else -> {
                payload as RemoteAction
                val actionIntent = payload.actionIntent

                // From UPSIDE_DOWN_CAKE on, the intent is sent with ActivityOptions prepared by
                // withBackgroundStart. A CanceledException there is logged and not rethrown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    try {
                        val options = ActionIntentHelper.withBackgroundStart(ActivityOptions.makeBasic()).toBundle()
                        ActionIntentHelper.send(actionIntent, options)
                    } catch (e: PendingIntent.CanceledException) {
                        Log.e("TextClassification", "error sending pendingIntent: $actionIntent error: $e")
                    }
                } else {
                    // On older versions send is called directly, and a CanceledException is not
                    // caught here, so it propagates to the caller.
                    actionIntent.send()
                }

                Unit
            }
        }
    }
}
