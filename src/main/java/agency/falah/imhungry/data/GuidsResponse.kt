/*
 * Carries a list of guid strings; ok defaults to false, while error and guids default to null.
 */
package agency.falah.imhungry.data

data class GuidsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val guids: List<String>? = null
)
