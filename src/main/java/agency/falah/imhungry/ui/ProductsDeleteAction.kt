package agency.falah.imhungry.ui

// ProductsTab card Delete action: passes the product's guid to onDelete.
internal class ProductsDeleteAction(private val onDelete: (String) -> Unit, private val entry: GridEntry) : () -> Unit {
    override fun invoke() {
        // Passes the guid rather than a grid index, so later reordering cannot target the wrong
        // product.
        onDelete((entry as GridEntry.Prod).p.guid)
    }
}
