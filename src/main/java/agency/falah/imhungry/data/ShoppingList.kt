/*
 * Describes one shopping list: its id, name, scope and optional family.
 */
package agency.falah.imhungry.data

data class ShoppingList(
    val id: Int,
    val name: String,
    val scope: String,
    val family_id: Int? = null,
)
