package agency.falah.imhungry.data

/**
 * version counts the changes of one selection; it only moves forward.
 */
data class VersionResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val version: Long = 0,
)
