/*
 * Carries household catalog items; ok defaults to false, while error and items default to null.
 */
package agency.falah.imhungry.data

data class HouseholdCatalogResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val items: List<HouseholdItem>? = null
)
