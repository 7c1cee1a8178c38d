/*
 * Hosts the reset-password screen, gives it a token read from the navigation arguments, and sends
 * the user to auth once the reset succeeds.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.ResetPasswordScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ResetPasswordRoute(private val vm: AppViewModel, private val nav: NavHostController) {
  @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing arguments bundle or a missing token key both fall back to an empty string rather
    // than null.
    val token = entry.arguments?.getString("token") ?: ""
    ResetPasswordScreen(vm, token, onSuccess = {
      // clear the whole back stack before going to the auth screen
      nav.navigate("auth") { popUpTo(0) }
    })
  }
}
