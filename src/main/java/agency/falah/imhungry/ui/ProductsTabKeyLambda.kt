package agency.falah.imhungry.ui

/** Maps an item index to the key of the item at that position. */
internal class ProductsTabKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Keys must be unique across items, or the grid throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
