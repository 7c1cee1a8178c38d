/*
 * Grid entries keyed for lists: a header's key prefixes its category with "h_", and a product's
 * key is its guid.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.data.CatalogProduct

internal sealed interface GEntry {
    val key: String
    data class Head(val cat: String) : GEntry { override val key: String get() = "h_$cat" }
    data class Prod(val p: CatalogProduct) : GEntry { override val key: String get() = p.guid }
}
