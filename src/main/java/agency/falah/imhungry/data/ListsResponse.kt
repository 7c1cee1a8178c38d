/*
 * Response wrapper for ShoppingList entries; ok defaults to false and lists to null.
 */
package agency.falah.imhungry.data

data class ListsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val lists: List<ShoppingList>? = null,
)
