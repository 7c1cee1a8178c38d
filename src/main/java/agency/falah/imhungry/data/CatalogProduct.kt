/*
 * Catalog entry with names in three languages, resolving its image URI and display name.
 */
package agency.falah.imhungry.data

import agency.falah.imhungry.ui.i18n.AppLang

data class CatalogProduct(
    val guid: String = "",
    val category: String = "",
    val category_de: String = "",
    val name_de: String = "",
    val name_en: String = "",
    val name_fr: String = "",
    val image: String = "",
    // Wenn gesetzt: lokaler Dateipfad zum Produktbild.
    // Überschreibt das gebündelte Asset.
    val customImagePath: String? = null,
    // Backend-ID des Produkts, falls vorhanden.
    val serverId: Int? = null,
) {
    val assetUri: String
        get() = if (customImagePath != null) "file://$customImagePath"
                else "file:///android_asset/catalog/$image"

    /**
     * False only when there is no custom path and image is blank.
     */
    val hasImage: Boolean get() = customImagePath != null || image.isNotBlank()

    fun displayName(lang: AppLang): String {
        // English and French fall back to the German name when blank, and German has no fallback.
        return when (lang) {
            AppLang.EN -> name_en.ifBlank { name_de }
            AppLang.FR -> name_fr.ifBlank { name_de }
            AppLang.DE -> name_de
        }
    }
}
