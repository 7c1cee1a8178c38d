package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

/** Changes the password: current, new and repeated; the two new ones must match. */
@Composable
fun ChangePasswordScreen(vm: AppViewModel, onBack: () -> Unit, onSaved: () -> Unit) {
    val old = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    val mismatch = t("account.err_new_passwords_mismatch")
    AccountFormFrame(vm, t("account.change_password_title"), onBack) {
        AuthPasswordField(old.value, { old.value = it }, t("account.current_password"))
        AuthPasswordField(new.value, { new.value = it }, t("account.new_password"), t("account.min_6_chars"))
        AuthPasswordField(repeat.value, { repeat.value = it }, t("account.repeat_new_password"))
        AuthButton(t("account.change_password_button"), vm.loading) {
            if (new.value != repeat.value) vm.error = mismatch
            else vm.changePassword(old.value, new.value, onSaved)
        }
    }
}
