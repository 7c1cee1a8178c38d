package agency.falah.imhungry.ui

import androidx.compose.runtime.Composable
import sh.calvin.reorderable.ReorderableCollectionItemScope

// Reorderable item content for an add cell of the products grid; clicking calls onAdd with the cell's category.
internal class ProductsTabAddTile(private val onAdd: (String) -> Unit, private val entry: GridEntry) {
    @Composable
    fun ReorderableCollectionItemScope.Content(isDragging: Boolean) {
        // Entry must be a GridEntry.AddCell. Any other entry throws ClassCastException only when
        // clicked, not at construction.
        AddTile({ onAdd((entry as GridEntry.AddCell).cat) })
    }
}
