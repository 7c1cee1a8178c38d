/*
 * Adapts a navigation back-stack entry into the product add/edit screen. It reads the optional
 * guid and cat arguments from the entry's bundle and passes them on, and it pops the back stack
 * whether the user saves or goes back.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.AddEditProductScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AddEditProductComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Either argument can be null. ProductsComposable builds routes carrying only one of guid
        // or cat, so usually one of these two is null.
        val guid = entry.arguments?.getString("guid")
        val cat  = entry.arguments?.getString("cat")
        AddEditProductScreen(
            vm          = vm,
            editGuid    = guid,
            preCategory = cat,
            onSaved     = { nav.popBackStack() },
            onBack      = { nav.popBackStack() },
        )
    }
}
