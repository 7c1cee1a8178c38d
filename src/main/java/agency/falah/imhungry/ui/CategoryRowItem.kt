/*
 * Draws one row of a reorderable list of household categories: a drag handle, the category name
 * and a delete button. The row holds the same SnapshotStateList that the caller displays. When a
 * drag stops, the handle sends the slugs of that list to the view model in their current order, so
 * the list must already hold the new order by then. Deleting passes only this row's slug to the
 * view model and leaves cats unchanged here.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.data.HouseholdCategory
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Coral
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class CategoryRowItem(
    private val vm: AppViewModel,
    private val category: HouseholdCategory,
    private val cats: SnapshotStateList<HouseholdCategory>,
) {
    @Composable
    operator fun invoke(rs: ReorderableCollectionItemScope, @Suppress("UNUSED_PARAMETER") isDragging: Boolean) {
        // The outer padding spaces the rows apart, and the inner 12dp padding sits inside the
        // clipped, tinted surface.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 5.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f))
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The new order is saved once dragging stops
            Icon(Icons.Filled.DragHandle, t("products.drag_cd"), modifier = with(rs) {
                // draggableHandle is only available inside ReorderableCollectionItemScope, hence
                // the with(rs) block, and it makes just this icon start a drag rather than the
                // whole row.
                Modifier.draggableHandle(onDragStopped = {
                    vm.reorderHouseholdCategories(cats.map { it.slug })
                })
            }.size(26.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name all the width left after the handle, the spacer and the
            // delete button, which pushes the button to the end.
            Text(category.name, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
            // A 34dp circular touch target surrounds the 20dp delete icon.
            Box(Modifier.size(34.dp).clip(CircleShape).clickable { vm.removeHouseholdCategory(category.slug) }, Alignment.Center) {
                Icon(Icons.Filled.Delete, t("cat2.remove"), tint = Coral, modifier = Modifier.size(20.dp))
            }
        }
    }
}
