/*
 * Binds the catalog screen into the navigation graph and hands it the shared view model.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.CatalogV2Screen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class CatalogV2Route(private val vm: AppViewModel, private val nav: NavHostController) {
  @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Back simply pops this entry, which returns the user to the previous destination.
    CatalogV2Screen(vm, onBack = { nav.popBackStack() })
  }
}
