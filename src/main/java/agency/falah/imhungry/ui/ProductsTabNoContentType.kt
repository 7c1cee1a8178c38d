/*
 * Returns null for any item, so every item gets the same content type.
 */
package agency.falah.imhungry.ui

internal object ProductsTabNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
