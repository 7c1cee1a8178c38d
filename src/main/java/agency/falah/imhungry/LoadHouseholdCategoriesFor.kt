/*
 * Fetches household categories for hh in the current language and stores them before calling
 * remapV2.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient

internal suspend fun AppViewModel.loadHouseholdCategoriesFor(hh: Int) {
    // Null categories or any exception leave the previous state untouched.
    try { householdCategories = ApiClient.service.v2HouseholdCategories(familyId = hh, lang = langCode()).categories ?: return; remapV2() }
    catch (_: Exception) { }
}
