/*
 * Hosts the home screen and maps its profile, family and catalog actions onto pushes of named
 * routes.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.HomeScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * The household action comes in through the constructor and is passed on unchanged, so whoever
 * builds this route decides how that navigation works.
 */
internal class HomeRoute(
  private val vm: AppViewModel,
  private val openHousehold: () -> Unit,
  private val nav: NavHostController,
) {
  @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    HomeScreen(vm, openHousehold = openHousehold,
      openProfile = { nav.navigate("profile") },
      createFamily = { nav.navigate("familyCreate") },
      joinFamily = { nav.navigate("familyJoin") },
      openCatalog = { nav.navigate("catalogV2") })
  }
}
