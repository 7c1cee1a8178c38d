/*
 * Draws one products grid cell from a GEntry. A GEntry.Head becomes a bold category heading, and a
 * GEntry.Prod becomes a ManageTileV2 tile whose remove action is a ProductRemoveAction for that
 * entry.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ProductsTabItemContent(
    private val items: List<GEntry>,
    private val vm: AppViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // The remember on the product branch keeps the same action object across recompositions.
        // It builds a new one only when the entry or the view model changes.
        when (val e = items[index]) {
            is GEntry.Head -> Text(e.cat,
                Modifier.padding(start = 6.dp, top = 14.dp, end = 6.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            is GEntry.Prod -> ManageTileV2(e.p, remember(e, vm) { ProductRemoveAction(e, vm) })
        }
    }
}
