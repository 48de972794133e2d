/*
 * Walks the window [start, end) of a ChildList's vector in both directions. index is the absolute
 * position, while the reported indices count from start.
 */
package unnamed

class ReadOnlyIterator(
    @JvmField val list: ChildList,
    @JvmField var index: Int,
    @JvmField val start: Int,
    @JvmField val end: Int
) : ListIterator<ChildNode> {
    constructor(list: ChildList, index: Int = 0) : this(list, index, 0, list.vector.size)

    override fun hasNext(): Boolean = index < end

    override fun hasPrevious(): Boolean = index > start

    override fun next(): ChildNode = list.vector.get(index++) as ChildNode

    /**
     * For example, start 2 and index 5 give nextIndex 3 and previousIndex 2.
     */
    override fun nextIndex(): Int = index - start

    override fun previous(): ChildNode = list.vector.get(--index) as ChildNode

    override fun previousIndex(): Int = index - start - 1
}
