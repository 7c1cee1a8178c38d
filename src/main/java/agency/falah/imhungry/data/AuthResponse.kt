/*
 * Authentication reply; ok defaults to false, while error, token and user may be null.
 */
package agency.falah.imhungry.data

data class AuthResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val token: String? = null,
    val user: ApiUser? = null,
)
