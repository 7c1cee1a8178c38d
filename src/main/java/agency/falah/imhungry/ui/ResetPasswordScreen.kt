package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/** Sets a new password with the [token] of a reset mail link; [onSuccess] once the backend took it. */
@Composable
fun ResetPasswordScreen(vm: AppViewModel, token: String, onSuccess: () -> Unit) {
    var password by rememberSaveable { mutableStateOf("") }
    var repeat by rememberSaveable { mutableStateOf("") }
    val mismatch = t("account.err_passwords_mismatch")
    AuthColumn(vm, t("account.reset_title"), t("account.reset_hint")) {
        AuthPasswordField(password, { password = it }, t("account.new_password"), t("account.min_6_chars"))
        AuthPasswordField(repeat, { repeat = it }, t("account.repeat_password"))
        AuthButton(t("account.set_password"), vm.loading) {
            if (password != repeat) vm.error = mismatch else vm.resetPassword(token, password, onSuccess)
        }
    }
}
