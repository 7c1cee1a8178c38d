/*
 * Item record linked to a category through cat_slug; only item_id has no default.
 */
package agency.falah.imhungry.data

data class HouseholdItem(
    val item_id: Int,
    val cat_slug: String = "",
    val name: String = "",
    val position: Int = 0,
    val asset_guid: String? = null,
    val image: String? = null,
    val pending: Boolean = false,
)
