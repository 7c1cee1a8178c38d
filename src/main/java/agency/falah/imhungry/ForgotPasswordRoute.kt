/*
 * Hosts the forgot-password screen as a navigation destination using the shared view model.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.ForgotPasswordScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ForgotPasswordRoute(private val vm: AppViewModel, private val nav: NavHostController) {
  @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Once the screen reports onSent, this route pops back exactly as the back action does,
    // returning the user to the previous screen.
    ForgotPasswordScreen(vm, onBack = { nav.popBackStack() }, onSent = { nav.popBackStack() })
  }
}
