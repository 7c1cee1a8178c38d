/*
 * Hosts the product list screen and turns its callbacks into navigation. Closing pops the stack,
 * and picking a category or an existing product opens the productForm route with a cat or guid
 * query argument.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.ProductsScreen
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ProductsComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProductsScreen(
            vm       = vm,
            onClose  = { nav.popBackStack() },
            onNavigateCat = { cat ->
                nav.navigate("productForm?cat=${Uri.encode(cat)}")
            },
            onNavigateGuid = { guid ->
                nav.navigate("productForm?guid=${Uri.encode(guid)}")
            },
        )
    }
}
