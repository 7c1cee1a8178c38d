/*
 * Turns a content-type function that takes an item into one that takes an index.
 */
package agency.falah.imhungry.ui

internal class CategoriesTabContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
