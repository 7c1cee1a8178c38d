package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import androidx.compose.runtime.snapshots.SnapshotStateList

// ProductsTab Apply action: turns the grid entries into a catalog and applies it on the view model.
internal class ProductsApplyCatalogAction(
    private val vm: AppViewModel,
    private val entries: SnapshotStateList<GridEntry>,
) : () -> Unit {
    override fun invoke() {
        // Entries are read at click time, so the catalog follows the current grid order, including
        // later drags.
        vm.applyCatalog(entriesToCatalog(entries))
    }
}
