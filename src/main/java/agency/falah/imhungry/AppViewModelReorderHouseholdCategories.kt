/*
 * Sends the new category order on the IO dispatcher; nothing is reloaded here afterwards.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reordena categorias do household. */
suspend fun AppViewModel.reorderHouseholdCategoriesRequest(hh: Int, slugs: List<String>) {
    withContext(Dispatchers.IO) {
        // The slugs go out as the order list in the sequence given; a failure only sets error.
        try { ApiClient.service.v2CategoryReorder(body = mapOf("family_id" to hh, "order" to slugs)) } catch (e: Exception) { error = t("common.network_error", e.message) }
    }
}
