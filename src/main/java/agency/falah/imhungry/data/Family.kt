/*
 * Describes one family; id and name are required, and the other fields default to null.
 */
package agency.falah.imhungry.data

data class Family(
    val id: Int,
    val name: String,
    val invite_code: String? = null,
    val role: String? = null,
    val members: List<Member>? = null
)
