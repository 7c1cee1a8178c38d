/*
 * Backend catalog reply; ok defaults to false, and error and products may be null.
 */
package agency.falah.imhungry.data

data class CatalogResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val products: List<ServerProduct>? = null,
)
