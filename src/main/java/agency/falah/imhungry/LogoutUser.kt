/*
 * Logs the user out by trying the server logout, then clearing the session and cached keys and
 * resetting in-memory user, family, catalog and selection state before calling onDone.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.Session

internal suspend fun AppViewModel.logoutUser(famId: Int?, onDone: () -> Unit) {
    // A failed server logout is ignored, so local cleanup still runs.
    try { ApiClient.service.logout() } catch (_: Exception) {}
    Session.clear()
    Session.putString("user_cache", null)
    Session.putString("families_cache", null)
    Session.putString("pending_name", null)
    Session.putBool("pending_avatar", false)
    // Per-family catalog and ops caches are cleared only when a family id is given.
    famId?.let {
        Session.putString(catalogCacheKey(it), null)
        Session.putString(opsKey(it), null)
    }
    Session.putString("temp_cat_seq", null)
    user = null; avatarPath = null; families = emptyList(); catalog = emptyList(); categoryOrder = emptyList()
    selectedPrivate = emptySet(); selectedFamily = emptySet()
    onDone()
}
