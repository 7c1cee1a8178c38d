package agency.falah.imhungry.ui

// ProductsTab card Edit action: passes the product's guid to onEdit.
internal class ProductsEditAction(private val onEdit: (String) -> Unit, private val entry: GridEntry) : () -> Unit {
    override fun invoke() {
        // Entry must be GridEntry.Prod. Other entries throw ClassCastException on click.
        onEdit((entry as GridEntry.Prod).p.guid)
    }
}
