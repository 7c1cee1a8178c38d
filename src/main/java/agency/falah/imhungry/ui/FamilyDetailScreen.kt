package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.data.Member
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Coral
import agency.falah.imhungry.ui.theme.Muted
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One household: invite code, members, rename for the owner, and delete (owner) or leave (member),
 * each after a confirm dialog. Drawn by [FamilyDetailScreenContent].
 */
@Composable
fun FamilyDetailScreen(vm: AppViewModel, id: Int, onOpenInvite: (Int) -> Unit, onBack: () -> Unit) {
    LaunchedEffect(Unit) { vm.loadFamilies() }
    val family = vm.familyById(id)
    val nameInput = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val showLeave = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding()) {
        FamilyDetailScreenContent(
            family, nameInput, onBack, family?.role == "owner", vm, id, editing, onOpenInvite,
            LocalClipboardManager.current, vm.user?.id, showDelete, showLeave,
        ).Content()
    }
    if (showDelete.value) ConfirmDialog(
        t("family.delete_confirm_title"), t("family.delete_confirm_msg"), t("family.delete"), destructive = true,
        onConfirm = { showDelete.value = false; vm.deleteFamily(id, onBack) }, onDismiss = { showDelete.value = false },
    )
    if (showLeave.value) ConfirmDialog(
        t("family.leave_confirm_title"), t("family.leave_confirm_msg"), t("family.leave_confirm_btn"), destructive = true,
        onConfirm = { showLeave.value = false; vm.leaveFamily(id, onBack) }, onDismiss = { showLeave.value = false },
    )
}

/** The household's members: initial, name (marked for the current user [meId]), email, owner badge. */
@Composable
fun MemberList(members: List<Member>, meId: Int?) {
    Column {
        members.forEachIndexed { i, m ->
            if (i > 0) SettingsDivider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(36.dp).clip(CircleShape).background(Coral.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                    Text(m.name.take(1).uppercase(), color = Coral, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(m.name + if (m.id == meId) t("family.you_suffix") else "", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                    Text(m.email, color = Muted, style = MaterialTheme.typography.bodySmall)
                }
                if (m.role == "owner") Text(
                    t("family.owner_badge"), color = Coral, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Coral.copy(alpha = 0.15f)).padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
    }
}
