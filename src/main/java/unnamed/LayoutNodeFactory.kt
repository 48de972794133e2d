/*
 * When invoked with no arguments, builds an EmbeddedViewHolder from the captured context, update
 * callback, composition context, measure policy and flags. It returns only that holder's
 * layoutNode, not the holder.
 */
package unnamed

import android.content.Context
import android.view.View
import kotlin.jvm.internal.Lambda

class LayoutNodeFactory(
    @JvmField val context: Context,
    @JvmField val update: (Any?) -> Any?,
    @JvmField val compositionContext: androidx.compose.runtime.j,
    @JvmField val measurePolicy: NodeMeasurePolicy,
    @JvmField val layoutFlags: Int,
    @JvmField val view: View
) : Lambda<Any?>(0), () -> Any? {
    override fun invoke(): Any? {
        // The captured view must be a NodeOwnerView, or this cast throws ClassCastException.
        val owner = view as NodeOwnerView
        return EmbeddedViewHolder(
            context,
            update,
            compositionContext,
            measurePolicy,
            layoutFlags,
            owner
        ).layoutNode
    }
}
