/*
 * Carries household categories; ok defaults to false, while error and categories default to null.
 */
package agency.falah.imhungry.data

data class HouseholdCategoriesResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val categories: List<HouseholdCategory>? = null
)
