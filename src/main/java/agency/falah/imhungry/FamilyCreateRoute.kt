/*
 * Hosts the family creation screen as a navigation destination backed by the shared view model.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.FamilyCreateScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FamilyCreateRoute(private val vm: AppViewModel, private val nav: NavHostController) {
  @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Back and a successful creation both pop this entry, so either way the user returns to the
    // previous screen.
    FamilyCreateScreen(vm, onBack = { nav.popBackStack() }, onCreated = { nav.popBackStack() })
  }
}
