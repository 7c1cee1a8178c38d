package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.Catalog
import agency.falah.imhungry.data.CatalogProduct
import agency.falah.imhungry.data.ServerCategory
import agency.falah.imhungry.data.ServerProduct

import android.content.Context
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.io.File

import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    private var appCtx: Context? = null

    // ===== Catalog =====
    private var bundled: List<CatalogProduct> = emptyList()
    private var bundledByGuid: Map<String, CatalogProduct> = emptyMap()
    private var categoryNameToId: Map<String, Int> = emptyMap()

    // Fetches fresh categories+products for [famId] from the server and applies
    // them to [catalog]/[categoryOrder]. On failure falls back to the bundled
    // catalog if the catalog is still empty.
    private suspend fun fetchAndApplyCatalog(famId: Int) {
        try {
            var cats = ApiClient.service.categories(familyId = famId).categories ?: emptyList()
            var prods = ApiClient.service.catalog(familyId = famId).products ?: emptyList()
            // Fresh family with no server data yet: seed it from the bundled catalog.
            if (cats.isEmpty() && prods.isEmpty()) {
                // Bundled data loads lazily and only with a context; without one the seed posts an
                // empty item list.
                if (bundled.isEmpty()) {
                    appCtx?.let { ctx ->
                        bundled = Catalog.load(ctx)
                        bundledByGuid = bundled.associateBy { it.guid }
                    }
                }
                val items = bundled.map { b ->
                    mapOf("guid" to b.guid, "name" to b.name_de, "category" to b.category_de)
                }
                ApiClient.service.catalogSeed(body = mapOf("family_id" to famId, "items" to items))
                cats = ApiClient.service.categories(familyId = famId).categories ?: emptyList()
                prods = ApiClient.service.catalog(familyId = famId).products ?: emptyList()
            }
            applyServerData(cats, prods)
        } catch (_: Exception) {
            // Server unreachable → fall back to bundled catalog.
            if (catalog.isEmpty()) {
                catalog = bundled
                categoryOrder = bundled.map { it.category_de }.distinct()
            }
        }
    }

    private fun applyServerData(cats: List<ServerCategory>, prods: List<ServerProduct>) {
        // Alphabetical by name; with duplicate names, associate keeps the last id.
        val sortedCats = cats.sortedBy { it.name }
        categoryOrder = sortedCats.map { it.name }
        categoryNameToId = sortedCats.associate { it.name to it.id }
        val catIdToName = sortedCats.associate { it.id to it.name }
        catalog = prods.map { p ->
            val catName = p.category ?: p.category_id?.let { catIdToName[it] } ?: "Sonstiges"
            toCatalogProduct(p, catName)
        }
        persistCatalog()
    }

    private fun toCatalogProduct(p: ServerProduct, catName: String): CatalogProduct {
        // Products without an asset guid get "srv_<id>", so they never match a bundled entry.
        val guid = p.asset_guid ?: "srv_${p.id}"
        val b = p.asset_guid?.let { bundledByGuid[it] }
        val assetPath = b?.image ?: ""
        val imgPath = p.image?.takeIf { it.isNotBlank() }?.let { decodeToCache(it, p.id) }
        // DE name comes from the server. Bundled products whose DE name still matches keep
        // their EN/FR translations from the local catalog; otherwise the server name is used.
        val matched = b != null && b.name_de == p.name
        return CatalogProduct(
            guid = guid, category_en = catName, category_de = catName,
            name_de = p.name,
            name_en = if (matched) b!!.name_en else p.name,
            name_fr = if (matched) b!!.name_fr else p.name,
            image = assetPath, imagePath = imgPath, serverId = p.id,
        )
    }

    private fun decodeToCache(b64: String, id: Int): String? {
        val ctx = appCtx ?: return null
        return try {
            val dir = File(ctx.filesDir, "product_images"); dir.mkdirs()
            // The file name keys on product id and encoded length, so an existing file with that
            // name is reused without decoding again.
            val f = File(dir, "prod_${id}_${b64.length}.jpg")
            if (!f.exists()) f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
            f.absolutePath
        } catch (_: Exception) { null }
    }

    private fun fileToBase64(path: String?): String? {
        if (path == null) return null
        // NO_WRAP keeps the encoding on one line.
        return try { Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP) } catch (_: Exception) { null }
    }

    fun productsByCategory(): List<Pair<String, List<CatalogProduct>>> {
        val map = LinkedHashMap<String, MutableList<CatalogProduct>>()
        for (p in catalog) map.getOrPut(p.category_de) { mutableListOf() }.add(p)
        // Only categories listed in categoryOrder are returned, in that order; categories without
        // products are omitted.
        return categoryOrder.mapNotNull { catDe -> map[catDe]?.let { catDe to it } }
    }

    fun productByGuid(guid: String): CatalogProduct? = catalog.firstOrNull { it.guid == guid }

    fun addProduct(name: String, category: String, customImagePath: String?) {
        val n = name.trim(); val c = category.trim()
        if (n.isEmpty() || c.isEmpty()) { error = s("products.err_name_category"); return }
        val guid = "custom_${System.currentTimeMillis()}"
        catalog = catalog + CatalogProduct(
            guid = guid, category_en = c, category_de = c,
            name_de = n, imagePath = customImagePath
        )
        // Appended so productsByCategory shows the new category last.
        if (c !in categoryOrder) categoryOrder = categoryOrder + c
        persistCatalog()
        currentFamilyId?.let { fam ->
            enqueueOp(fam, CatalogOp(
                op = "p_add", guid = guid, name = n, category = c,
                categoryId = categoryNameToId[c],
                hasImage = customImagePath != null,
                imagePath = customImagePath,
            ))
            viewModelScope.launch { flushCatalogOps(fam) }
        }
    }
}
