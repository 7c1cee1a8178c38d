/*
 * Builds the app's navigation graph and the wrappers around it. Each composition gets one
 * AppViewModel and one nav controller, and passes both to every destination so screens share state
 * and navigate through the same back stack. The start route depends on whether Session holds a
 * token. A pending deep link from the activity is handled in an effect that runs again whenever
 * that link changes. Tap-to-clear-focus and the app language from the view model apply to every
 * screen below.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.Session
import agency.falah.imhungry.ui.i18n.LocalAppLang
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/** Root content of MainActivity: the app's navigation graph. */
class AppContent(private val activity: MainActivity) {
    /**
     * Declared as an operator invoke, so an instance is called like a composable function.
     */
    @Composable operator fun invoke() {
        // The view model is retained across recompositions, so every route gets the same instance
        // rather than creating its own.
        val vm: AppViewModel = viewModel()
        val nav = rememberNavController()
        // A non-null token starts at "home" and a null token starts at "auth", so a signed-out
        // user never lands on home first.
        val start = if (Session.token != null) "home" else "auth"
        // Opens the current family's detail, or the family list when there is none.
        val onFamilyTap: () -> Unit = {
            val fid = vm.currentFamilyId
            if (fid != null) nav.navigate("familyDetail/$fid") else nav.navigate("family")
        }

        // Pending deep link
        LaunchedEffect(activity.pendingLink) { PendingLinkHandler(activity, nav, vm).run() }

        // Dismiss the keyboard on any tap outside the focused field.
        val focusManager = LocalFocusManager.current
        // Remembering the method reference keeps the same handler across recompositions unless the
        // focus manager changes.
        val keyboardDismiss = remember(focusManager) { TapToClearFocus(focusManager)::handle }

        // Provide the reactive app language app-wide.
        CompositionLocalProvider(LocalAppLang provides vm.language) {
        // Keyed on Unit, the gesture block is set up once and is not restarted on recomposition.
        Box(Modifier.fillMaxSize().pointerInput(Unit, keyboardDismiss)) {
        // Forward and back navigation use the same fades: 240 ms in and 180 ms out.
        NavHost(navController = nav, startDestination = start,
            enterTransition = { fadeIn(tween(240)) },
            exitTransition = { fadeOut(tween(180)) },
            popEnterTransition = { fadeIn(tween(240)) },
            popExitTransition = { fadeOut(tween(180)) }) {
            // Each content lambda receives the animated scope (this) and the back-stack entry
            // (it), and passes both to the destination, whether it is invoked directly or through
            // Content.
            composable("auth") { AuthDestination(vm, nav)(this, it) }
            composable("forgot") { ForgotPasswordRoute(vm, nav).Content(this, it) }
            composable("home") { HomeRoute(vm, onFamilyTap, nav).Content(this, it) }
            composable("family") { FamilyRoute(vm, nav).Content(this, it) }
            composable("familyCreate") { FamilyCreateRoute(vm, nav).Content(this, it) }
            composable("familyJoin") { FamilyJoinRoute(vm, nav)(this, it) }
            composable("familyScan") { QrScannerRoute(vm, nav)(this, it) }
            // The id is parsed as an Int, so "familyDetail/7" gives the screen the argument 7.
            composable("familyDetail/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { FamilyDetailRoute(vm, nav)(this, it) }
            composable("familyInvite/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { FamilyInviteDestination(vm, nav)(this, it) }
            composable("profile") { ProfileComposable(vm, nav, onFamilyTap)(this, it) }
            composable("products") { ProductsComposable(vm, nav)(this, it) }
            // Both query arguments are optional: plain "productForm" gives null for both, and
            // "productForm?cat=x" sets only cat.
            composable("productForm?guid={guid}&cat={cat}", arguments = listOf(
                navArgument("guid") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("cat") { type = NavType.StringType; nullable = true; defaultValue = null }
            )) { AddEditProductComposable(vm, nav)(this, it) }
            composable("editName") { EditNameComposable(vm, nav)(this, it) }
            composable("changeEmail") { ChangeEmailComposable(vm, nav)(this, it) }
            composable("changePassword") { ChangePasswordComposable(vm, nav)(this, it) }
            composable("language") { LanguageRoute(vm, nav).Content(this, it) }
            composable("catalogV2") { CatalogV2Route(vm, nav).Content(this, it) }
            // The token is read as a string path segment, so "reset/abc" passes "abc".
            composable("reset/{token}", arguments = listOf(navArgument("token") { type = NavType.StringType })) { ResetPasswordRoute(vm, nav).Content(this, it) }
        }
        }
        }
    }
}
