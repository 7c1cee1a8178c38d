package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel

/** Removes the product's household item, if it has a server id. */
internal class ProductRemoveAction(private val entry: GEntry, private val vm: AppViewModel) : () -> Unit {
    /**
     * This throws if entry is not Prod; with no server id, nothing is removed.
     */
    override fun invoke() { (entry as GEntry.Prod).p.serverId?.let(vm::removeHouseholdItem) }
}
