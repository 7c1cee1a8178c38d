/*
 * Parent taxonomy entry with the same name fields as TaxSub, plus its TaxSub children, empty by
 * default.
 */
package agency.falah.imhungry.data

data class TaxSuper(
    val slug: String,
    val name: String = "",
    val name_de: String? = null,
    val name_en: String? = null,
    val name_fr: String? = null,
    val children: List<TaxSub> = emptyList()
)
