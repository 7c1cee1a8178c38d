/*
 * Result of a create request: ok defaults to false, and every other field, including the reused,
 * merged, created and queued flags, defaults to null.
 */
package agency.falah.imhungry.data

data class CreateResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val item_id: Int? = null,
    val name: String? = null,
    val category_slug: String? = null,
    val reused: Boolean? = null,
    val merged: Boolean? = null,
    val created: Boolean? = null,
    val queued: Boolean? = null
)
