/*
 * Binds the change-password route to ChangePasswordScreen, which gets the shared view model and a
 * back-stack pop for both leaving and saving.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.ChangePasswordScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ChangePasswordComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Saving does not lead anywhere new: like back, it removes only this entry and shows the
        // previous destination.
        ChangePasswordScreen(
            vm      = vm,
            onBack  = { nav.popBackStack() },
            onSaved = { nav.popBackStack() },
        )
    }
}
