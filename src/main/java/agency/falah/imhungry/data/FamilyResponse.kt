/*
 * Wraps a single family result; ok defaults to false and every other field defaults to null.
 */
package agency.falah.imhungry.data

data class FamilyResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val family: Family? = null,
    val already_member: Boolean? = null
)
