/*
 * Shows the family detail screen for one back-stack entry. It takes the family id from the entry's
 * arguments and links the screen's callbacks to the navigation controller: invite opens that
 * family's invite route, and back pops the entry.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.FamilyDetailScreen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FamilyDetailRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Uses 0 when the entry has no arguments bundle. Bundle.getInt also returns 0 for a
        // missing key.
        val id = entry.arguments?.getInt("id") ?: 0
        FamilyDetailScreen(
            vm = vm,
            id,
            // The invite route uses the family id, not the value passed to the callback.
            onOpenInvite = { nav.navigate("familyInvite/$id") },
            onBack = { nav.popBackStack() },
        )
    }
}
