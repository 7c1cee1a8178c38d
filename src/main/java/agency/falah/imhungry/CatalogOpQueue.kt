/*
 * Holds an ordered list of queued catalog operations, empty by default.
 */
package agency.falah.imhungry

data class CatalogOpQueue(
    val ops: List<CatalogOp> = emptyList(),
)
