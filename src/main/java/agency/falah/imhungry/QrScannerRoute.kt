/*
 * Shows the QR scanner screen. Back pops the scanner, and a successful join goes to the family
 * route.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.QrScannerScreen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class QrScannerRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        QrScannerScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onJoined = {
                nav.navigate("family") {
                    // Pops the current family entry and every entry above it, including this
                    // scanner. This leaves one fresh family destination on top instead of a
                    // duplicate.
                    popUpTo("family") { inclusive = true }
                }
            },
        )
    }
}
