/*
 * Member record whose four fields are all required and non-null.
 */
package agency.falah.imhungry.data

data class Member(
    val id: Int,
    val name: String,
    val email: String,
    val role: String,
)
