package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.Catalog
import agency.falah.imhungry.data.CatalogProduct
import agency.falah.imhungry.data.HouseholdCategory
import agency.falah.imhungry.data.HouseholdItem
import agency.falah.imhungry.data.Suggestion
import agency.falah.imhungry.data.TaxSuper

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    var taxonomy by mutableStateOf<List<TaxSuper>>(emptyList())
        private set
    var householdCategories by mutableStateOf<List<HouseholdCategory>>(emptyList())
        internal set
    var householdItems by mutableStateOf<List<HouseholdItem>>(emptyList())
        internal set
    var suggestions by mutableStateOf<List<Suggestion>>(emptyList())
        private set
    var v2Busy by mutableStateOf(false)
        private set

    fun deleteFamily(id: Int, onDone: () -> Unit) {
        viewModelScope.launch {
            loading = true; error = null
            try {
                val resp = ApiClient.service.deleteFamily(body = mapOf("family_id" to id))
                // onDone runs only on success, after the family list reload has finished.
                if (resp.ok) {
                    loadFamilies(); onDone()
                } else {
                    error = resp.error ?: s("vm.err_delete_failed")
                }
            } catch (e: Exception) {
                error = s("common.network_error", e.message)
            }
            loading = false
        }
    }

    fun leaveFamily(id: Int, onDone: () -> Unit) {
        viewModelScope.launch {
            loading = true; error = null
            try {
                val resp = ApiClient.service.leaveFamily(body = mapOf("family_id" to id))
                if (resp.ok) {
                    loadFamilies(); onDone()
                } else {
                    error = resp.error ?: s("vm.err_leave_failed")
                }
            } catch (e: Exception) {
                error = s("common.network_error", e.message)
            }
            loading = false
        }
    }

    // ── Catalog (bundled + image) ──────────────────────────────────────────────
    private var appCtx: Context? = null
    private var bundled: List<CatalogProduct> = emptyList()
    private var bundledByGuid: Map<String, CatalogProduct> = emptyMap()

    internal fun langCode(): String = language.code

    /**
     * Builds the bundled catalog only once per view model; later calls reuse it and only refresh
     * the household data for the current family.
     */
    fun loadHome(context: Context) {
        // Keeps the application context, not the caller's, so an activity is not held past its
        // lifetime.
        appCtx = context.applicationContext
        if (bundled.isEmpty()) {
            bundled = Catalog.load(appCtx!!)
            bundledByGuid = bundled.associateBy { it.guid }
        }
        val fid = currentFamilyId
        if (fid != null) {
            viewModelScope.launch {
                val lang = langCode()

                // Household categories; the current ones stay on failure
                val cats = try {
                    ApiClient.service.v2HouseholdCategories(familyId = fid, lang = lang)
                        .categories ?: emptyList()
                } catch (e: Exception) {
                    householdCategories
                }

                // Household items; the current ones stay on failure
                val items = try {
                    ApiClient.service.v2HouseholdCatalog(familyId = fid, lang = lang)
                        .items ?: emptyList()
                } catch (e: Exception) {
                    householdItems
                }

                householdCategories = cats
                householdItems = items
                remapV2()
            }
        } else {
            // With no family there is nothing to show, so the catalog and its order are emptied.
            catalog = emptyList()
            categoryOrder = emptyList()
        }
    }

    /**
     * Rebuilds catalog and categoryOrder from householdCategories and householdItems. Call it
     * after changing either.
     */
    internal fun remapV2() {
        val catNameBySlug = householdCategories.associate { it.slug to it.name }
        categoryOrder = householdCategories.map { it.name }
        catalog = householdItems.map { hi ->
            val bundledProduct = hi.asset_guid?.let { bundledByGuid[it] }
            // An item whose slug has no category falls back to the raw slug as its category name.
            val catName = catNameBySlug[hi.cat_slug] ?: hi.cat_slug
            val imagePath = hi.image?.takeIf { it.isNotBlank() }
            // The guid gets a "v2_" prefix so, for example, item 42 becomes "v2_42". The bundled
            // image is used only when asset_guid matches a bundled product, otherwise it is empty.
            // A cached custom image is made only for a non-blank image string.
            CatalogProduct(
                guid = "v2_${hi.item_id}",
                category = catName,
                suKey = catName,
                name = hi.name,
                icon = hi.name,
                packedName = hi.name,
                image = bundledProduct?.image ?: "",
                customImagePath = imagePath?.let { decodeToCache(it, hi.item_id) },
                customId = hi.item_id,
            )
        }
    }

    fun loadTaxonomy() {
        // Fetches once; a later language change does not refetch a loaded taxonomy.
        if (taxonomy.isNotEmpty()) return
        viewModelScope.launch {
            try {
                ApiClient.service.v2Taxonomy(lang = langCode()).taxonomy?.let { taxonomy = it }
            } catch (e: Exception) { // ignored, the taxonomy stays as it is
            }
        }
    }

    // ── Household categories (V2 API) ─────────────────────────────────────────

    fun loadHouseholdCategories() {
        // Does nothing when no family is selected.
        val fid = currentFamilyId ?: return
        viewModelScope.launch {
            try {
                householdCategories = ApiClient.service.v2HouseholdCategories(familyId = fid, lang = langCode())
                    .categories ?: emptyList()
                remapV2()
            } catch (e: Exception) { // ignored, the current categories stay
            }
        }
    }

    fun loadHouseholdCatalog() {
        val fid = currentFamilyId ?: return
        viewModelScope.launch {
            try {
                householdItems = ApiClient.service.v2HouseholdCatalog(familyId = fid, lang = langCode())
                    .items ?: emptyList()
                remapV2()
            } catch (e: Exception) { // ignored, the current items stay
            }
        }
    }

    fun addHouseholdCategory(slug: String) {
        val fid = currentFamilyId ?: return
        viewModelScope.launch {
            v2Busy = true
            try {
                ApiClient.service.v2AddHouseholdCategory(familyId = fid, slug = slug)
                // The reloads run in their own coroutines, and each calls remapV2 when its own
                // reply arrives.
                loadHouseholdCategories()
                loadHouseholdCatalog()
            } catch (e: Exception) {
                error = s("common.network_error", e.message)
            }
            v2Busy = false
        }
    }

    fun removeHouseholdCategory(slug: String) {
        val fid = currentFamilyId ?: return
        viewModelScope.launch {
            v2Busy = true
            try {
                ApiClient.service.v2RemoveHouseholdCategory(familyId = fid, slug = slug)
                loadHouseholdCategories()
                loadHouseholdCatalog()
            } catch (e: Exception) {
                error = s("common.network_error", e.message)
            }
            v2Busy = false
        }
    }

}
