package agency.falah.imhungry.ui

// Returns null for any item; used as the default content type of the category items.
internal object CategoriesTabNullContentType : (Any?) -> Any? {
    /**
     * A null content type puts every item in one shared reuse group.
     */
    override fun invoke(item: Any?): Any? = null
}
