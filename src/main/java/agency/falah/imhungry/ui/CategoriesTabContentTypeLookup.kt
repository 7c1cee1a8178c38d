package agency.falah.imhungry.ui

// Maps a list index to the content type of the item at that index.
internal class CategoriesTabContentTypeLookup(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    /**
     * Reads the captured list, so index must be valid for that list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
