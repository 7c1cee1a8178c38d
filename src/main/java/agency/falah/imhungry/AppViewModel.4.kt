package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.CatalogProduct
import androidx.lifecycle.ViewModel

// This excerpt is one section of the AppViewModel class. It covers replaying queued
// catalog operations against the server and folding the results back into local state,
// plus helpers that resolve category and product identifiers.
// Members used here but declared in other sections:
//   var catalog: List<CatalogProduct>            (getCatalog / setCatalog)
//   private fun persistCatalog()
//   fun hasPendingCatalogOps(fam: Int): Boolean
//   suspend fun flushCatalogOps(hh: Int)
//   private suspend fun fetchAndApplyCatalog(famId: Int)
//   private fun fileToBase64(path: String?): String?
//   fun productByGuid(guid: String): CatalogProduct?
class AppViewModel : ViewModel() {

    private var categoryNameToId: Map<String, Int> = emptyMap()

    // Replays one queued catalog op against the server, patching the local
    // catalog (real ids) or the temp-id map as it goes.
    private suspend fun replayOp(
        op: CatalogOp, hh: Int,
        tempMap: HashMap<Int, Int>,
        guidToServerId: HashMap<String, Int>
    ): Boolean {
        // Negative category ids are temp ids, mapped to real ones once their c_add has been replayed.
        fun resolveCat(catId: Int?): Int? =
            if (catId == null) null else if (catId < 0) tempMap[catId] else catId
        // An explicit catId wins over a lookup by category name.
        fun productCatId(): Int? =
            resolveCat(op.catId ?: categoryNameToId[op.catName])
        fun productServerId(): Int? =
            op.serverId ?: op.guid?.let { guidToServerId[it] } ?: productByGuid(op.guid ?: "")?.serverId
        return when (op.type) {
            "c_add" -> {
                // Dedupe: if a category with the same name already exists on
                // the server, pair the temp id to the real one and skip.
                val existingId = categoryNameToId[op.name]
                // Only a positive id counts as existing, since negative ids are temp ids whose
                // c_add hasn't been replayed.
                if (existingId != null && existingId > 0) {
                    op.tempId?.let { tempMap[it] = existingId }
                    true
                } else {
                    val resp = ApiClient.service.categoryAdd(body = mapOf("family_id" to hh, "name" to op.name))
                    if (!resp.ok) false else {
                        resp.category_id?.let { categoryId ->
                            op.tempId?.let { tempMap[it] = categoryId }
                            // Recording the name lets later c_add ops dedupe against it and
                            // catName lookups resolve to the real id.
                            categoryNameToId = categoryNameToId + (op.name!! to categoryId)
                            persistCatalog()
                        }
                        true
                    }
                }
            }
            "c_rename" -> {
                val realId = resolveCat(op.catId)
                // An unmapped temp id returns true, so the rename counts as done without a server
                // call.
                if (realId == null) true
                else ApiClient.service.categoryRename(body = mapOf("category_id" to realId, "name" to op.newName)).ok
            }
            "c_delete" -> {
                val realId = resolveCat(op.catId)
                if (realId != null) ApiClient.service.categoryDelete(body = mapOf("category_id" to realId)).ok else true
            }
            "c_reorder" -> {
                // Unmapped temp ids and non-positive ids are dropped. Example: [3, -1, -2] with
                // tempMap {-1→7} sends [3, 7].
                val realIds = (op.orderIds ?: emptyList()).mapNotNull { resolveCat(it) }.filter { it > 0 }
                ApiClient.service.categoryReorder(body = mapOf("family_id" to hh, "order" to realIds)).ok
            }
            "p_add" -> {
                // Skip if already synced (guid mapped, or server already has it).
                val guid = op.guid
                val existingSid = guid?.let { g -> guidToServerId[g] ?: productByGuid(g)?.serverId }
                if (guid != null && existingSid != null) {
                    guidToServerId[guid] = existingSid
                    true
                } else {
                    val catId = productCatId()
                    // A negative id here means its category's c_add hasn't been mapped yet, so the
                    // add fails rather than sending a temp id.
                    if (catId == null || catId < 0) false
                    else {
                        val body: HashMap<String, Any?> = hashMapOf(
                            "family_id" to hh, "name" to op.name, "category_id" to catId
                        )
                        // If the file can't be converted, the product is sent without an image.
                        if (op.hasImage) fileToBase64(op.imagePath)?.let { body["image"] = it }
                        val resp = ApiClient.service.catalogAdd(body = body)
                        if (!resp.ok) false else {
                            resp.product_id?.let { productId ->
                                op.guid?.let { guidToServerId[it] = productId }
                                // Patching the local catalog lets productByGuid return the server
                                // id for later ops in this replay.
                                catalog = catalog.map { if (it.guid == op.guid) it.copy(serverId = productId) else it }
                                persistCatalog()
                            }
                            true
                        }
                    }
                }
            }
            "p_edit" -> {
                val sid = productServerId()
                if (sid == null) false
                else {
                    val body: HashMap<String, Any?> = hashMapOf("product_id" to sid, "name" to op.name)
                    // The category is only sent when it resolves to a real id and is omitted
                    // otherwise.
                    productCatId()?.let { resolved -> if (resolved > 0) body["category_id"] = resolved }
                    if (op.hasImage) fileToBase64(op.imagePath)?.let { body["image"] = it }
                    ApiClient.service.catalogEdit(body = body).ok
                }
            }
            "p_move" -> {
                val pid = productServerId()
                if (pid == null) false
                else {
                    val catId = productCatId()
                    if (catId == null || catId <= 0) false
                    else ApiClient.service.catalogMove(body = mapOf("product_id" to pid, "category_id" to catId)).ok
                }
            }
            "p_delete" -> {
                val sid = productServerId()
                // A product with no server id counts as deleted without a call.
                if (sid != null) ApiClient.service.catalogDelete(body = mapOf("product_id" to sid)).ok else true
            }
            "p_reorder" -> {
                val catId = resolveCat(op.catId ?: categoryNameToId[op.catName])
                if (catId == null || catId <= 0) false else {
                    // Guids with no known server id are left out of the order.
                    val realOrder = (op.orderGuids ?: emptyList()).mapNotNull { g -> guidToServerId[g] ?: productByGuid(g)?.serverId }
                    ApiClient.service.catalogReorder(body = mapOf("category_id" to catId, "order" to realOrder)).ok
                }
            }
            else -> true // unknown op is dropped
        }
    }

    // Pending local catalog ops are pushed first; otherwise the server catalog is fetched and applied.
    private suspend fun loadServerCatalog(famId: Int) {
        if (hasPendingCatalogOps(famId)) {
            flushCatalogOps(famId)
        } else {
            fetchAndApplyCatalog(famId)
        }
    }
}
