/*
 * Holds one product as received from the server, with optional category and image fields.
 */
package agency.falah.imhungry.data

data class ServerProduct(
    val id: Int,
    val name: String,
    val category_id: Int? = null,
    val category: String? = null,
    val image: String? = null,
    val asset_guid: String? = null,
    val position: Int = 0,
)
