package agency.falah.imhungry

import androidx.navigation.NavHostController

/**
 * Consumes the pending deep link of [MainActivity], if any: clears it first
 * so it is handled only once, then routes it.
 */
internal class PendingLinkHandler(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val vm: AppViewModel,
) {
    fun run() {
        val uri = activity.pendingLink ?: return
        // Cleared before routing so that running this again during navigation cannot route the
        // same link twice.
        activity.pendingLink = null
        activity.handleDeepLink(uri, nav, vm)
    }
}
