/*
 * Fetches the household catalog for hh in the current language, stores it and calls remapV2.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient

internal suspend fun AppViewModel.loadHouseholdCatalogFor(hh: Int) {
    // A null item list or any exception leaves the previous items in place and skips remapV2.
    try { householdItems = ApiClient.service.v2HouseholdCatalog(familyId = hh, lang = langCode()).items ?: return; remapV2() }
    catch (_: Exception) { }
}
