package agency.falah.imhungry

/**
 * One queued mutation against the catalog. `type` tells which of the
 * optional fields are used.
 */
data class CatalogOp(
    val type: String,
    val guid: String? = null,
    val serverId: Int? = null,
    val name: String? = null,
    val catName: String? = null,
    val catId: Int? = null,
    val tempId: Int? = null,
    val newName: String? = null,
    val orderIds: List<Int>? = null,
    val orderGuids: List<String>? = null,
    val hasImage: Boolean = false,
    val imagePath: String? = null,
)
