/*
 * Category record with a numeric id and name; position defaults to zero.
 */
package agency.falah.imhungry.data

data class ServerCategory(
    val id: Int,
    val name: String,
    val position: Int = 0,
)
