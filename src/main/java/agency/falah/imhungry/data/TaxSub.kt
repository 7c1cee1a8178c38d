/*
 * Child taxonomy entry keyed by slug, with a default-empty name and nullable name_de, name_en,
 * name_fr variants.
 */
package agency.falah.imhungry.data

data class TaxSub(
    val slug: String,
    val name: String = "",
    val name_de: String? = null,
    val name_en: String? = null,
    val name_fr: String? = null
)
