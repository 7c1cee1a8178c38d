/*
 * Product-grid entries, each with a stable key: headers and "+" cells prefix their category with
 * "h_" or "add_", and products use their guid, so one category yields two distinct keys.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.data.CatalogProduct

/** Elemente des Produktgitters (Kopfzeilen + Produkte + "+"-Kacheln). */
internal sealed interface GridEntry {
    val key: String
    data class Header(val cat: String) : GridEntry { override val key: String get() = "h_$cat" }
    data class AddCell(val cat: String) : GridEntry { override val key: String get() = "add_$cat" }
    data class Prod(val p: CatalogProduct) : GridEntry { override val key: String get() = p.guid }
}
