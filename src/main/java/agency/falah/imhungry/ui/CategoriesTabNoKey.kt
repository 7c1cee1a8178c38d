package agency.falah.imhungry.ui

/**
 * A null key makes the list fall back to its default position-based key.
 */
internal object CategoriesTabNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
