/*
 * Shows a CategoryRow as a reorderable list item, with rename and delete bound to this item's
 * category. The surrounding list rearranges cats during a drag, and only the final order is saved.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import sh.calvin.reorderable.ReorderableCollectionItemScope

@Composable
fun ReorderableCollectionItemScope.ReorderableCategoryItem(cat: String, vm: AppViewModel, onRename: (String) -> Unit, onDelete: (String) -> Unit, cats: SnapshotStateList<String>, isDragging: Boolean) {
    // toList passes the view model a separate copy of the current order rather than the live
    // snapshot list.
    val handleMod =
        Modifier.draggableHandle(
            onDragStopped = {
                // Persist the new order once dragging stops.
                vm.reorderCategories(cats.toList())
            }
        )
    CategoryRow(
        cat,
        isDragging,
        handleMod,
        { onRename(cat) },
        { onDelete(cat) }
    )
}
