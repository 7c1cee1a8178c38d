package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.CatalogProduct
import agency.falah.imhungry.data.Session
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    private var categoryNameToId: Map<String, Int> = emptyMap()

    fun applyCatalog(newList: List<CatalogProduct>) {
        // Capture the old categories before the catalog is replaced; they are needed to detect
        // which products moved.
        val oldByGuid = catalog.associateBy { it.guid }
        catalog = newList
        persistCatalog()

        // The catalog is saved locally either way, but server ops are queued only when a family is
        // set.
        val fam = currentFamilyId ?: return
        for (p in newList) {
            val old = oldByGuid[p.guid]
            // Only products that existed before and changed category get a move op. toCatId is
            // null when the category name has no known id.
            if (old != null && old.category_de != p.category_de) {
                enqueueOp(fam, CatalogOp("p_move", guid = p.guid, newCategoryDe = p.category_de,
                    toCatId = categoryNameToId[p.category_de]))
            }
        }
        // A reorder op is queued for every category on every call. The guid order follows the
        // order of newList.
        for ((catName, prods) in newList.groupBy { it.category_de }) {
            val catId = categoryNameToId[catName]
            enqueueOp(fam, CatalogOp("p_reorder",
                newCategoryDe = catName, toCatId = catId,
                orderGuids = prods.map { it.guid }))
        }
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    /**
     * Private selections share one key. Family selections get one key per family, e.g.
     * "family_12", or "family_0" with no family.
     */
    private fun selKey(scope: String): String =
        if (scope == "private") "private" else "family_${currentFamilyId ?: 0}"

    private fun dirtyKey(scope: String): String = "sel_dirty_${selKey(scope)}"

    private fun isSelDirty(scope: String): Boolean = Session.getBool(dirtyKey(scope), false)

    private fun setSelDirty(scope: String, v: Boolean) = Session.putBool(dirtyKey(scope), v)

    // Replaces the server-side selection with the local one when the local one is marked dirty.
    private suspend fun flushSelectionIfDirty(scope: String) {
        // Clearing then re-adding rebuilds the server selection. If any call throws, the dirty
        // flag stays set, so the next load retries the whole rebuild.
        if (!isSelDirty(scope)) return
        try {
            if (scope == "private") {
                val set = selectedPrivate
                ApiClient.service.clearSelection(params = mapOf("scope" to "private"))
                set.forEach { guid ->
                    ApiClient.service.setSelection(params = mapOf(
                        "scope" to "private", "product_guid" to guid, "active" to true))
                }
                setSelDirty(scope, false)
            } else {
                val fid = currentFamilyId ?: return
                val set = selectedFamily
                ApiClient.service.clearSelection(params = mapOf("scope" to "family", "family_id" to fid))
                set.forEach { guid ->
                    ApiClient.service.setSelection(params = mapOf(
                        "scope" to "family", "family_id" to fid,
                        "product_guid" to guid, "active" to true))
                }
                setSelDirty(scope, false)
            }
        } catch (_: Exception) { }
    }

    fun loadSelection(scope: String) {
        val key = selKey(scope)
        // The cached selection is shown at once, before the network answers.
        val cached = Session.loadSelection(key)
        if (scope == "private") selectedPrivate = cached else selectedFamily = cached
        viewModelScope.launch {
            flushSelectionIfDirty(scope)
            // Unsynced local changes win over the server state.
            if (isSelDirty(scope)) return@launch
            try {
                if (scope == "private") {
                    val resp = ApiClient.service.selection(scope = "private")
                    if (resp.ok) {
                        // A successful reply without guids means an empty selection.
                        val set = (resp.guids ?: emptyList()).toSet()
                        selectedPrivate = set
                        Session.saveSelection(key, set)
                    }
                } else {
                    val fid = currentFamilyId ?: return@launch
                    val resp = ApiClient.service.selection(scope = "family", familyId = fid)
                    if (resp.ok) {
                        val set = (resp.guids ?: emptyList()).toSet()
                        selectedFamily = set
                        Session.saveSelection(key, set)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    fun toggleProduct(product: CatalogProduct, scope: String) {
        val key = selKey(scope)
        val adding: Boolean
        if (scope == "private") {
            adding = product.guid !in selectedPrivate
            selectedPrivate = if (adding) selectedPrivate + product.guid else selectedPrivate - product.guid
            Session.saveSelection(key, selectedPrivate)
        } else {
            // Family toggles are ignored without a family.
            if (currentFamilyId == null) return
            adding = product.guid !in selectedFamily
            selectedFamily = if (adding) selectedFamily + product.guid else selectedFamily - product.guid
            Session.saveSelection(key, selectedFamily)
        }
        viewModelScope.launch {
            try {
                val params = if (scope == "private") {
                    mapOf("scope" to "private", "product_guid" to product.guid, "active" to adding)
                } else {
                    val fid = currentFamilyId ?: return@launch
                    mapOf("scope" to "family", "family_id" to fid,
                        "product_guid" to product.guid, "active" to adding)
                }
                ApiClient.service.setSelection(params = params)
            } catch (_: Exception) {
                // A failed single update marks the scope dirty, so the next load pushes the full
                // local set instead of fetching.
                setSelDirty(scope, true)
            }
        }
    }

}
