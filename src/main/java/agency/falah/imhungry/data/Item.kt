/*
 * Entry on a list referenced by list_id; only id, list_id and name have no defaults.
 */
package agency.falah.imhungry.data

data class Item(
    val id: Int,
    val list_id: Int,
    val name: String,
    val quantity: String? = null,
    val category: String? = null,
    val is_checked: Boolean = false,
    val added_by: Int? = null,
)
