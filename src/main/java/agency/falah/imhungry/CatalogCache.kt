package agency.falah.imhungry

import agency.falah.imhungry.data.CatalogProduct

/**
 * Snapshot of the catalog: products, their order and a name-to-id lookup.
 */
data class CatalogCache(
    val products: List<CatalogProduct> = emptyList(),
    val order: List<String> = emptyList(),
    val nameToId: Map<String, Int> = emptyMap(),
)
