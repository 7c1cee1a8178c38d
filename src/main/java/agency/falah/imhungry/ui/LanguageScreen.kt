package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.AppLang
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Coral
import agency.falah.imhungry.ui.theme.SurfaceGlass
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Picks the app language: System, or one of the AppLang entries; the current choice is ticked. */
@Composable
fun LanguageScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Kept here as well, because choosing the language System resolved to leaves vm.language unchanged.
    var system by remember { mutableStateOf(vm.followingSystem) }
    AccountFormFrame(vm, t("profile.language"), onBack) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SurfaceGlass)) {
            LanguageRow(t("language.system"), system) { vm.changeLanguage("system"); system = true }
            AppLang.entries.forEach { lang ->
                SettingsDivider()
                LanguageRow(lang.label, !system && vm.language == lang) { vm.changeLanguage(lang.code); system = false }
            }
        }
    }
}

@Composable
private fun LanguageRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
        if (selected) Icon(Icons.Filled.Check, null, tint = Coral)
    }
}
