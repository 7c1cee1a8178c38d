package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.Session
import agency.falah.imhungry.ui.theme.ImHungryTheme

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.navigation.NavHostController

// ---------- Activity ----------

class MainActivity : ComponentActivity() {

    // Captured deep-link URI (email verification / password reset). Lives outside
    // onCreate so onNewIntent can update it if the activity is already running.
    internal var pendingLink by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the content draw behind the system bars instead of being inset by the window.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Initialized before composition and before any deep link is routed, since handleDeepLink
        // reads Session.token.
        Session.init(applicationContext)
        ApiClient.init(applicationContext)

        // A link that cold-starts the app arrives on the launch intent. This is null on a normal
        // launch, and skipped on a recreation, which would route the same link again.
        if (savedInstanceState == null) pendingLink = intent?.data

        setContent {
            ImHungryTheme {
                AppContent(activity = this)()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see this link, not the launch one.
        setIntent(intent)
        pendingLink = intent.data
    }

    /** Routes a captured deep link to the appropriate screen. */
    internal fun handleDeepLink(uri: Uri, nav: NavHostController, vm: AppViewModel) {
        // Links missing "r" or "token" are dropped, and unknown routes fall through the when
        // unhandled.
        val route = uri.getQueryParameter("r") ?: return
        val token = uri.getQueryParameter("token") ?: return
        when (route) {
            "verify" -> {
                vm.verifyEmail(token)
                nav.navigate(if (Session.token != null) "home" else "auth") {
                    // Clears the whole back stack, so Back cannot return to screens from before
                    // the link.
                    popUpTo(0)
                }
            }
            "reset" -> nav.navigate("reset/$token")
        }
    }
}
