package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

/** Asks for the email and has the backend mail a reset link; [onSent] once it went out. */
@Composable
fun ForgotPasswordScreen(vm: AppViewModel, onBack: () -> Unit, onSent: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    AuthColumn(vm, t("account.forgot_title"), t("account.forgot_hint"), top = {
        GlassIconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("common.back"), tint = MaterialTheme.colorScheme.onBackground) }
    }) {
        AuthField(email, { email = it }, t("auth.email_label"), t("auth.email_placeholder"), KeyboardType.Email)
        AuthButton(t("account.send_link"), vm.loading) { vm.forgotPassword(email, onSent) }
    }
}
