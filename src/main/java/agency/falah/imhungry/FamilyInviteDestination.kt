/*
 * Renders the family invite screen for a navigation route, with an integer id read from the back
 * stack entry.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.FamilyInviteScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Family invite destination; reads the "id" argument of the entry. */
internal class FamilyInviteDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Without an arguments bundle the id is 0, the same value getInt returns when there is no
        // "id" key.
        val id = entry.arguments?.getInt("id") ?: 0
        FamilyInviteScreen(vm, id, { nav.popBackStack() })
    }
}
