/*
 * Backend user record; avatar and email_verified are optional and may be null.
 */
package agency.falah.imhungry.data

data class ApiUser(
    val id: Int,
    val name: String,
    val email: String,
    val avatar: String? = null,
    val email_verified: Boolean? = null,
)
