/*
 * Measures one child under the incoming constraints and reports a layout of the child's size,
 * placing it through PlacementLambda. During a lookahead pass the reported size switches to the
 * constant androidx.compose.ui.unit.e.b whenever the predicate rejects the state's current target.
 */
package unnamed

import kotlin.jvm.internal.Lambda

class AlignedOffsetFunction(
    @JvmField val predicate: (Any?) -> Any?,
    @JvmField val state: VisibilityState
) : Lambda<Any?>(3), (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        p1 as LayoutMeasureScope
        p2 as MeasurableNode
        p3 as PackedConstraints

        val placeable = p2.measure(p3.value)

        // Packs width into the high and height into the low 32 bits
        val size = if (p1.isLookingAhead()) {
            val target = state.target.value
            // The predicate gets state.target's value and must return a Boolean, or the cast
            // throws. This check only runs while looking ahead.
            if (!(predicate.invoke(target) as Boolean))
                androidx.compose.ui.unit.e.b
            else
                androidx.compose.ui.unit.e.a((placeable.width.toLong() shl 32) or (placeable.height.toLong() and 0xffffffffL))
        } else {
            androidx.compose.ui.unit.e.a((placeable.width.toLong() shl 32) or (placeable.height.toLong() and 0xffffffffL))
        }

        // Unpacks the packed size. For example, width 300 and height 200 pack to (300 shl 32) or
        // 200: shr 32 gives back 300 and the low mask gives back 200.
        return LayoutMeasureScope.layout(
            p1,
            (size shr 32).toInt(),
            (size and 0xffffffffL).toInt(),
            PlacementLambda(placeable, 2)
        )
    }
}
