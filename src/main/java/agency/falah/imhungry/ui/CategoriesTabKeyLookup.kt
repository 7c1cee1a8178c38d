package agency.falah.imhungry.ui

// Maps a list index to the key of the item at that index.
internal class CategoriesTabKeyLookup(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    /**
     * Index must be within items. Keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
