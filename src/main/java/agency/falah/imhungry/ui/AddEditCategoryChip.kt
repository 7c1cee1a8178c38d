/*
 * Draws one selectable chip per category inside a FlowRow and shares a MutableState holding the
 * selected category key with the caller. A chip is highlighted when its key equals that state, so
 * a tap writes the key, the chips recompose and the highlight moves. The labels are translated for
 * the given language, while the state always keeps the untranslated key.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.AppLang
import agency.falah.imhungry.ui.i18n.I18n
import agency.falah.imhungry.ui.theme.Coral
import agency.falah.imhungry.ui.theme.SurfaceGlassHi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A chip row listing every category in the view model's order; tapping a chip
// selects that category.
@OptIn(ExperimentalLayoutApi::class)
class AddEditCategoryChip(private val vm: AppViewModel, private val categoryState: MutableState<String>, private val lang: AppLang) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Each pass emits one chip, so chip order follows vm.categoryOrder exactly.
        for (s in vm.categoryOrder) {
            // If the state holds a key that is absent from categoryOrder, no chip is highlighted,
            // and a repeated key would highlight every copy.
            val selected = s == categoryState.value
            val shape = RoundedCornerShape(12.dp)
            // Clipping comes before the background so the fill takes the rounded shape, and
            // clickable comes before padding so the padded area also responds to taps.
            val modifier = Modifier
                .clip(shape)
                .background(if (selected) Coral else SurfaceGlassHi)
                .border(
                    BorderStroke(1.dp, if (selected) Coral else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
                    shape
                )
                .clickable { categoryState.value = s }
                .padding(horizontal = 14.dp, vertical = 10.dp)
            // Only the displayed text is localized, so the comparison on the line above does not
            // depend on the language.
            val label = I18n.category(s, lang)
            // Selected chips pair white text with the coral fill, and others use the theme's
            // onSurface color on the glass background.
            val textColor = if (selected) Color.White else MaterialTheme.colorScheme.onSurface
            Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                Text(
                    text = label,
                    color = textColor,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
