package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Muted
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** Changes the user's name; saving returns to the profile at once (the view model syncs it). */
@Composable
fun EditNameScreen(vm: AppViewModel, onBack: () -> Unit, onSaved: () -> Unit) {
    var name by remember { mutableStateOf(vm.user?.name.orEmpty()) }
    AccountFormFrame(vm, t("account.edit_name_title"), onBack) {
        OutlinedTextField(
            name, { name = it }, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text(t("auth.name_placeholder")) },
        )
        Text(t("account.edit_name_hint"), color = Muted)
        Button({ vm.updateName(name, onSaved) }, Modifier.fillMaxWidth()) { Text(t("common.save")) }
    }
}
