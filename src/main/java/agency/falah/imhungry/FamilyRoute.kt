/*
 * Hosts the family list screen and turns its callbacks into navigation: back pops this entry,
 * while opening, creating or joining a group pushes a new destination.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.FamilyScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FamilyRoute(private val vm: AppViewModel, private val nav: NavHostController) {
  @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    FamilyScreen(
      vm,
      onBack = { nav.popBackStack() },
      openGroup = { id -> nav.navigate("familyDetail/$id") },
      onCreate = { nav.navigate("familyCreate") },
      onJoin = { nav.navigate("familyJoin") },
    )
  }
}
