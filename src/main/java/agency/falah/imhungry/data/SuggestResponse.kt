/*
 * Server reply with an ok flag, optional error and suggestion list.
 */
package agency.falah.imhungry.data

data class SuggestResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val suggestions: List<Suggestion>? = null,
)
