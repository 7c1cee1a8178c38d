/*
 * Sends the item removal for household hh on the IO dispatcher, then reloads only the catalog.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Remove um item do household e recarrega o catálogo. */
suspend fun AppViewModel.removeHouseholdItemRequest(hh: Int, itemId: Int) {
    withContext(Dispatchers.IO) {
        try {
            ApiClient.service.v2ItemRemove(body = mapOf("family_id" to hh, "item_id" to itemId))
            loadHouseholdCatalog()
        } catch (e: Exception) {
            // An exception from either the removal or the reload ends up here, with e.message
            // passed into the translated network error.
            error = t("common.network_error", e.message)
        }
    }
}
