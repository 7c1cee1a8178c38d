/*
 * Carries a list of families; ok defaults to false, while error and families default to null.
 */
package agency.falah.imhungry.data

data class FamiliesResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val families: List<Family>? = null
)
