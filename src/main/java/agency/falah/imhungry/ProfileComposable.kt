/*
 * Hosts the profile screen and maps each of its actions to a route on the shared
 * NavHostController. Household opening is the exception: it is delegated to the lambda supplied by
 * the caller. Logout navigates only after the view model runs its callback.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.ProfileScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ProfileComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val openHousehold: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProfileScreen(
            vm = vm,
            onClose = { nav.popBackStack() },
            onOpenHousehold = openHousehold,
            onNavigateEditName       = { nav.navigate("editName") },
            onNavigateChangeEmail    = { nav.navigate("changeEmail") },
            onNavigateChangePassword = { nav.navigate("changePassword") },
            onNavigateLanguage       = { nav.navigate("language") },
            onNavigateProducts       = { nav.navigate("catalogV2") },
            // After logout, go to auth and clear the whole back stack
            onLogout = { vm.logout { nav.navigate("auth") { popUpTo(0) } } },
        )
    }
}
