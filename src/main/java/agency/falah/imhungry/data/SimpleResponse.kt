/*
 * Generic server reply: an ok flag, an error text and whichever created or affected id applies.
 */
package agency.falah.imhungry.data

data class SimpleResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val list_id: Int? = null,
    val item_id: Int? = null,
    val product_id: Int? = null,
    val category_id: Int? = null,
    val seeded: Int? = null,
)
