/*
 * Taxonomy result wrapper in which ok defaults to false, and error and taxonomy default to null.
 */
package agency.falah.imhungry.data

data class TaxonomyResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val taxonomy: List<TaxSuper>? = null
)
