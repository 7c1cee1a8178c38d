/*
 * Backend category reply; ok defaults to false, and error and categories may be null.
 */
package agency.falah.imhungry.data

data class CategoriesResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val categories: List<ServerCategory>? = null,
)
