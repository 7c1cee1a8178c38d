/*
 * Immutable category record keyed by slug that can point to a parent slug.
 */
package agency.falah.imhungry.data

data class HouseholdCategory(
    val slug: String,
    val parent_slug: String? = null,
    val name: String = "",
    val position: Int = 0,
)
