/*
 * Clears the selection on the server for the given scope: "private" sends a private clear, any
 * other scope clears the current family's selection.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient

internal suspend fun AppViewModel.clearSelectionScope(scope: String) {
    try {
        if (scope == "private") ApiClient.service.clearSelection(body = mapOf("scope" to "private"))
        else currentFamilyId?.let { ApiClient.service.clearSelection(body = mapOf("scope" to "family", "family_id" to it)) }
        // If there is no current family, no request is sent, but the scope is still marked clean.
        setSelDirty(scope, false)
    } catch (_: Exception) { setSelDirty(scope, true) }
}
