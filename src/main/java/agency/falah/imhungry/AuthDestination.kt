/*
 * Renders the auth screen for a navigation route, turning its two callbacks into navigation calls
 * on the shared controller.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.AuthScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Auth destination: links to "forgot" and moves on to "home" when done. */
internal class AuthDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The second callback pops up to and including "auth", so Back from home cannot return to
        // this screen.
        AuthScreen(
            vm,
            { nav.navigate("forgot") },
            { nav.navigate("home") { popUpTo("auth") { inclusive = true } } },
        )
    }
}
