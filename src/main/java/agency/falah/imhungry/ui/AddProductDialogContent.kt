/*
 * Renders the confirm button of an add-product dialog whose fields live in caller-owned
 * MutableState holders. A click sends the trimmed name, the chosen category and an optional Base64
 * image to the view model, and the callback it passes clears suggestions and then closes the
 * dialog.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import android.util.Base64
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import java.io.File

internal class AddProductDialogContent(
    private val vm: AppViewModel,
    private val onDismiss: () -> Unit,
    private val nameState: MutableState<String>,
    private val selectedCatState: MutableState<String?>,
    private val imagePathState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
// These are delegated reads, so the click handler and the enabled check both use the current state
// values.
val name by nameState
val selectedCat by selectedCatState
val imagePath by imagePathState

TextButton(
    onClick = {
        // An unreadable image file is sent as no image at all
        val imgB64 = imagePath?.let { p ->
            try {
                val bytes = File(p).readBytes()
                // NO_WRAP puts the whole encoding on one line with no inserted line breaks.
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            } catch (_: Throwable) { null }
        }
        vm.createProduct(
            name.trim(),
            selectedCat,
            imgB64
        ) {
            vm.clearSuggestions()
            onDismiss()
        }
    },
    enabled = !vm.v2Busy && name.trim().isNotEmpty() && selectedCat != null
) { Text(t("common.add")) }
    }
}
