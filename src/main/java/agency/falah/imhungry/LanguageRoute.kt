/*
 * Hosts the language screen as a navigation destination that shares the app view model, and its
 * back action pops this entry off the stack.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.LanguageScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class LanguageRoute(private val vm: AppViewModel, private val nav: NavHostController) {
  @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    LanguageScreen(vm, onBack = { nav.popBackStack() })
  }
}
