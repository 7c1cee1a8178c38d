/*
 * Binds the edit-name route to EditNameScreen, which gets the shared view model and a back-stack
 * pop for both leaving and saving.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.EditNameScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class EditNameComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back and save behave the same here, since each callback pops exactly one entry.
        EditNameScreen(
            vm     = vm,
            onBack = { nav.popBackStack() },
            onSaved = { nav.popBackStack() },
        )
    }
}
