package agency.falah.imhungry.ui

/**
 * A null content type puts every item in one shared reuse group.
 */
internal object CategoriesTabNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
