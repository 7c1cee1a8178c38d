package agency.falah.imhungry.ui

import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Coral
import agency.falah.imhungry.ui.theme.Mint
import agency.falah.imhungry.ui.theme.Muted
import agency.falah.imhungry.ui.theme.SurfaceGlassHi
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A round glass button holding an icon. */
@Composable
fun GlassIconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier.size(44.dp).clip(CircleShape).background(SurfaceGlassHi).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** A small round icon button; coral while enabled, dimmed otherwise. */
@Composable
fun RoundNavButton(icon: ImageVector, contentDescription: String?, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(if (enabled) Coral else SurfaceGlassHi)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, tint = if (enabled) Color.White else Muted, modifier = Modifier.size(20.dp)) }
}

/** The view model's error text with a close button; nothing while [error] is null. */
@Composable
fun ErrorBanner(error: String?, onDismiss: () -> Unit) = MessageBanner(error, MaterialTheme.colorScheme.error, onDismiss)

/** The view model's info text in mint with a close button; nothing while [info] is null. */
@Composable
fun InfoBanner(info: String?, onDismiss: () -> Unit) = MessageBanner(info, Mint, onDismiss)

@Composable
private fun MessageBanner(text: String?, color: Color, onDismiss: () -> Unit) {
    if (text == null) return
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.15f)).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = color, modifier = Modifier.weight(1f))
        IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, t("common.close"), tint = color) }
    }
}

/** An outlined button in the error colour, for destructive actions. */
@Composable
fun DangerButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.error
    OutlinedButton(
        onClick = onClick, modifier = modifier, shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, color), colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
    ) { Text(text, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 4.dp)) }
}

/** A settings line: label, optional value below it, clickable when [onClick] is given. */
@Composable
fun SettingsRow(label: String, value: String? = null, onClick: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
        if (value != null) Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun SettingsDivider() {
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outline)
}

/** Asks before an action; the confirm label is drawn by [ConfirmDialogButtonText]. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { with(ConfirmDialogButtonText(confirmText, destructive)) { Content() } } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("common.cancel")) } },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}
