package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Muted
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/** Changes the email address, confirmed with the current password; the server mails a new link. */
@Composable
fun ChangeEmailScreen(vm: AppViewModel, onBack: () -> Unit, onSaved: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    AccountFormFrame(vm, t("account.change_email_title"), onBack) {
        SettingsRow(t("account.current_email"), vm.user?.email.orEmpty())
        AuthField(email, { email = it }, t("account.new_email"), keyboard = KeyboardType.Email)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(t("account.confirm_password")) },
            placeholder = { Text(t("account.current_password_placeholder")) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Text(t("account.change_email_hint"), color = Muted)
        AuthButton(t("account.change_email_button"), vm.loading) { vm.changeEmail(email, password, onSaved) }
    }
}
