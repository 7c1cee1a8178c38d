/*
 * Shows one category of a lazy list as a draggable ReorderableItem. The body is drawn by
 * CategoryContent with the view model and the shared category list.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.data.HouseholdCategory
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

/** Each category wrapped in a [ReorderableItem] keyed by its slug. */
internal class CategoriesTabReorderableItem(
    private val items: List<Any?>,
    private val reorderState: ReorderableLazyListState,
    private val vm: AppViewModel,
    private val cats: SnapshotStateList<HouseholdCategory>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Callers must only pass indices of HouseholdCategory entries, or this cast throws.
        val c = items[index] as HouseholdCategory
        // The reorder state finds the dragged item by this key, so it has to match the key the
        // list uses for the same item.
        ReorderableItem(reorderState, key = c.slug) { CategoryContent(vm, c, cats) }
    }
}
