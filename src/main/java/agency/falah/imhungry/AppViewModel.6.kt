package agency.falah.imhungry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private var categoryNameToId: Map<String, Int> = emptyMap()

    /** Rename + recategorize an existing product (matched by guid). [customImagePath] is a
     *  new image file path, or null to keep the current photo. */
    fun editProduct(guid: String, name: String, category: String, customImagePath: String?) {
        val cleanName = name.trim()
        val cleanCategory = category.trim()
        val product = productByGuid(guid) ?: return
        val updated = catalog.map {
            // Both category fields take the trimmed name because category ops match on
            // category_de.
            if (it.guid == guid) it.copy(
                name = cleanName, category = cleanCategory, category_de = cleanCategory,
                customImagePath = customImagePath ?: product.customImagePath
            ) else it
        }
        catalog = updated
        if (!categoryOrder.contains(cleanCategory)) {
            categoryOrder = categoryOrder + cleanCategory
        }
        persistCatalog()

        // Local state is already saved; the op is queued and flushed only when a family is set.
        val fam = currentFamilyId ?: return
        // Only a new path that differs from the current one counts as a photo change; null keeps
        // the photo.
        val photoChanged = customImagePath != null && customImagePath != product.customImagePath
        enqueueOp(fam, CatalogOp(
            kind = "p_edit", guid = guid, serverId = product.serverId,
            name = cleanName, category_name = cleanCategory, category_id = categoryNameToId[cleanCategory],
            photoChanged = photoChanged, photoPath = if (photoChanged) customImagePath else null
        ))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    fun deleteProduct(guid: String) {
        val product = productByGuid(guid) ?: return
        catalog = catalog.filter { it.guid != guid }
        persistCatalog()

        val fam = currentFamilyId ?: return
        enqueueOp(fam, CatalogOp(kind = "p_delete", guid = guid, serverId = product.serverId))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    fun addCategory(name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) { setError(s("common.enter_name")); return }
        if (categoryOrder.contains(clean)) { setError(s("vm.err_category_exists")); return }
        categoryOrder = categoryOrder + clean

        // With no family the category is only saved locally, with no temporary id and no queued
        // op.
        val fam = currentFamilyId ?: run { persistCatalog(); return }
        // Until the server assigns an id, the new category is keyed by a temporary one.
        val tempId = nextTempCatId()
        categoryNameToId = categoryNameToId + (clean to tempId)
        persistCatalog()
        enqueueOp(fam, CatalogOp(kind = "c_add", name = clean, tempId = tempId))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    fun renameCategory(old: String, newName: String) {
        val clean = newName.trim()
        if (clean.isEmpty() || clean == old) return
        val id = categoryNameToId[old]
        catalog = catalog.map { if (it.category_de == old) it.copy(category = clean, category_de = clean) else it }
        categoryOrder = categoryOrder.map { if (it == old) clean else it }
        // The id moves to the new name so later ops on this category still find it.
        if (id != null) categoryNameToId = (categoryNameToId - old) + (clean to id)
        persistCatalog()

        val fam = currentFamilyId ?: return
        enqueueOp(fam, CatalogOp(kind = "c_rename", category_id = id, newName = clean))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    fun deleteCategory(name: String) {
        // Read the id before the map entry is removed below; it is null for a category that never
        // got one.
        val id = categoryNameToId[name]
        // Products are matched on category_de, so every product in the category is dropped with
        // it.
        catalog = catalog.filter { it.category_de != name }
        categoryOrder = categoryOrder.filter { it != name }
        categoryNameToId = categoryNameToId - name
        persistCatalog()

        val fam = currentFamilyId ?: return
        enqueueOp(fam, CatalogOp(kind = "c_delete", category_id = id))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    fun reorderCategories(newOrder: List<String>) {
        categoryOrder = newOrder
        persistCatalog()

        val fam = currentFamilyId ?: return
        // A name with no id in the map is sent as 0, so the list keeps one entry per name, in the
        // order of newOrder.
        val ids = newOrder.map { categoryNameToId[it] ?: 0 }
        enqueueOp(fam, CatalogOp(kind = "c_reorder", newOrder = ids))
        viewModelScope.launch { flushCatalogOps(fam) }
    }
}
