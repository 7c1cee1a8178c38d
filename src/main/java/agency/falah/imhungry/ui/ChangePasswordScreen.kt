package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/** Changes the password: current, new and repeated; the two new ones must match. */
@Composable
fun ChangePasswordScreen(vm: AppViewModel, onBack: () -> Unit, onSaved: () -> Unit) {
    val old = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    val mismatch = t("account.err_new_passwords_mismatch")
    AccountFormFrame(vm, t("account.change_password_title"), onBack) {
        PasswordField(old, t("account.current_password"))
        PasswordField(new, t("account.new_password"), t("account.min_6_chars"))
        PasswordField(repeat, t("account.repeat_new_password"))
        Button(
            {
                if (new.value != repeat.value) vm.error = mismatch
                else vm.changePassword(old.value, new.value, onSaved)
            },
            Modifier.fillMaxWidth(), enabled = !vm.loading,
        ) { Text(t("account.change_password_button")) }
    }
}

/** A hidden-text field labelled [label], with [support] below it when given. */
@Composable
private fun PasswordField(state: MutableState<String>, label: String, support: String? = null) {
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(label) },
        supportingText = support?.let { { Text(it) } },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
