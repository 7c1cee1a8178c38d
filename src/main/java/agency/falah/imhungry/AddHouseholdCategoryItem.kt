package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient

internal suspend fun AppViewModel.addHouseholdCategoryItem(hh: Int, slug: String) {
    try {
        ApiClient.service.v2CategoryAdd(body = mapOf("family_id" to hh, "cat_slug" to slug))
        // Categories reload only when the add succeeded; an error is shown.
        loadHouseholdCategories()
    } catch (e: Exception) { error = t("common.network_error", e.message) }
}
