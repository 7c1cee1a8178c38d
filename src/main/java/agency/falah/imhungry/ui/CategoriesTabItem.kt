/*
 * Draws one row of the reorderable category list: Content takes the name at an index and wraps
 * CategoriesTabRowContent in a ReorderableItem, handing on the view model, callbacks and shared
 * list.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

// Each reorderable category row, keyed by the category name.
internal class CategoriesTabItem(
    private val items: List<String>,
    private val reorder: ReorderableLazyListState,
    private val vm: AppViewModel,
    private val onRename: (String) -> Unit,
    private val onDelete: (String) -> Unit,
    private val cats: SnapshotStateList<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val s = items[index]
        // The category name itself serves as the ReorderableItem key.
        ReorderableItem(reorder, s) { CategoriesTabRowContent(s, vm, onRename, onDelete, cats) }
    }
}
