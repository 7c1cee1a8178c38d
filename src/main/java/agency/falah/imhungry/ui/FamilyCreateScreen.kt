package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Muted
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Creates a household from a name; the view model checks the name and reports errors. */
@Composable
fun FamilyCreateScreen(vm: AppViewModel, onBack: () -> Unit, onCreated: () -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    FamilyPage(t("family.create_title"), onBack) {
        Text(t("family.create_hint"), color = Muted)
        Spacer(Modifier.height(20.dp))
        ErrorBanner(vm.error, vm::clearError)
        FieldLabel(t("family.name_label"))
        OutlinedTextField(
            value = name, onValueChange = { name = it }, singleLine = true,
            placeholder = { Text(t("family.name_placeholder")) },
            shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(20.dp))
        AuthButton(t("family.create"), vm.loading) { vm.createFamily(name, onCreated) }
    }
}

/** A small uppercase caption above a field. */
@Composable
internal fun FieldLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelSmall, color = Muted, modifier = Modifier.padding(bottom = 6.dp))
}
