/*
 * Sends one product's active flag for the private scope or the current family; a failure marks
 * that scope's selection dirty instead of setting error.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.CatalogProduct

suspend fun AppViewModel.toggleProduct(scope: String, product: CatalogProduct, active: Boolean) {
    try {
        // Any scope other than "private" counts as family, so "family" and an unknown string both
        // send currentFamilyId.
        val body = if (scope == "private")
            mapOf("scope" to "private", "product_guid" to product.guid, "active" to active)
        else
            mapOf("scope" to "family", "family_id" to currentFamilyId, "product_guid" to product.guid, "active" to active)
        ApiClient.service.setSelection(body = body)
    } catch (_: Exception) {
        // Falhou: marca a seleção deste escopo como pendente
        setSelDirty(scope, true)
    }
}
