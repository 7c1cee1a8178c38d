/*
 * Shows the family join screen and links its callbacks to navigation. A finished join and back
 * both pop this entry, and the scan option pushes the QR scanner route on top.
 */
package agency.falah.imhungry

import agency.falah.imhungry.ui.FamilyJoinScreen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FamilyJoinRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        FamilyJoinScreen(
            vm = vm,
            onJoined = { nav.popBackStack() },
            onScanQr = { nav.navigate("familyScan") },
            onBack = { nav.popBackStack() },
        )
    }
}
