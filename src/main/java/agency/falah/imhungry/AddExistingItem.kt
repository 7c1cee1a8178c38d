/*
 * Adds an existing item to a household category on the server, reloads the catalog, then calls
 * onDone; a failure sets error and skips onDone.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient

internal suspend fun AppViewModel.addExistingItem(hh: Int, itemId: Int, catSlug: String, onDone: () -> Unit) {
    try {
        ApiClient.service.v2AddExisting(body = mapOf("family_id" to hh, "item_id" to itemId, "cat_slug" to catSlug))
        loadHouseholdCatalog(); onDone()
    } catch (e: Exception) { error = t("common.network_error", e.message) }
}
