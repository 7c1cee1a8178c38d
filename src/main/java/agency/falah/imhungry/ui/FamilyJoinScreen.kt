package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Muted
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/** Joins a household by scanning its QR code or by typing the invite code. */
@Composable
fun FamilyJoinScreen(vm: AppViewModel, onJoined: () -> Unit, onScanQr: () -> Unit, onBack: () -> Unit) {
    var code by rememberSaveable { mutableStateOf("") }
    FamilyPage(t("family.join_title"), onBack) {
        Text(t("family.join_hint"), color = Muted)
        Spacer(Modifier.height(20.dp))
        ErrorBanner(vm.error, vm::clearError)
        FamilyOptionCard(Icons.Default.QrCodeScanner, t("family.scan_qr"), t("family.scan_qr_sub"), onScanQr)
        Spacer(Modifier.height(24.dp))
        FieldLabel(t("family.or_enter_code"))
        OutlinedTextField(
            value = code, onValueChange = { code = it }, singleLine = true,
            placeholder = { Text(t("family.code_placeholder")) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(20.dp))
        AuthButton(t("family.join_button"), vm.loading) { vm.joinFamily(code, onJoined) }
    }
}
