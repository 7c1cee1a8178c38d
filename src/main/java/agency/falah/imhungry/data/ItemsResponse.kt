/*
 * Response wrapper whose ok defaults to false and whose items may be null.
 */
package agency.falah.imhungry.data

data class ItemsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val items: List<Item>? = null,
)
