/*
 * Draws a bold confirm label, using the theme's error color for destructive actions and coral
 * otherwise.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.ui.theme.Coral
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Confirm button label of ConfirmDialog: error color when destructive, coral otherwise.
internal class ConfirmDialogButtonText(private val confirmText: String, private val destructive: Boolean) {
    @Composable
    fun RowScope.Content() {
        // The error color is read from MaterialTheme during composition, so it follows the active
        // color scheme.
        Text(
            confirmText,
            color = if (destructive) MaterialTheme.colorScheme.error else Coral,
            fontWeight = FontWeight.Bold,
        )
    }
}
