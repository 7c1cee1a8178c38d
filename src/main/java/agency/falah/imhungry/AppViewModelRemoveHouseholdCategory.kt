/*
 * Sends the category removal on the IO dispatcher and, once it returns, reloads the household's
 * categories and then its catalog.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Remove uma categoria do household e recarrega categorias e catálogo. */
suspend fun AppViewModel.removeHouseholdCategory(hh: Int, slug: String) {
    withContext(Dispatchers.IO) {
        try {
            ApiClient.service.v2CategoryRemove(body = mapOf("family_id" to hh, "cat_slug" to slug))
            loadHouseholdCategories()
            loadHouseholdCatalog()
        } catch (e: Exception) {
            // An exception from the removal or either reload skips the remaining steps and lands
            // here.
            error = t("common.network_error", e.message)
        }
    }
}
