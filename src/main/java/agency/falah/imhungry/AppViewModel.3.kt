package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.Catalog
import agency.falah.imhungry.data.CatalogProduct
import agency.falah.imhungry.data.Session
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    // Application context, kept from loadCatalog.
    private var appCtx: Context? = null

    private val gson = Gson()

    private var flushingOps = false

    // Asks the server to send the verification mail again.
    fun resendVerification() {
        viewModelScope.launch {
            try {
                val r = ApiClient.service.resendVerification()
                setInfo(
                    if (r.ok) s("vm.info_verify_resent")
                    else r.error ?: s("vm.err_could_not_send")
                )
            } catch (_: Exception) {}
        }
    }

    fun verifyEmail(token: String) {
        viewModelScope.launch {
            try {
                val r = ApiClient.service.verifyEmail(mapOf("token" to token))
                if (!r.ok) error = r.error
            } catch (e: Exception) {
                error = s("common.network_error", e.message)
            }
        }
    }

    fun resetPassword(token: String, newPassword: String, onDone: () -> Unit) {
        // Passwords shorter than 6 characters are rejected before any request.
        if (newPassword.length < 6) { error = s("vm.err_password_min6"); return }
        viewModelScope.launch {
            setLoading(true); error = null
            try {
                val r = ApiClient.service.resetPassword(mapOf("token" to token, "new_password" to newPassword))
                if (r.ok) { setInfo(s("vm.info_password_changed_login")); onDone() }
                else error = r.error ?: s("vm.err_reset_failed")
            } catch (e: Exception) {
                error = s("common.network_error", e.message)
            }
            // Loading is cleared after both success and a caught failure.
            setLoading(false)
        }
    }

    // ── Products / categories from the catalog ──────────────────────────────
    // Without a household the bundled default list is shown; with a household
    // the cached and then the server catalog is loaded.
    private var bundled: List<CatalogProduct> = emptyList()
    private var bundledByGuid: Map<String, CatalogProduct> = emptyMap()
    private var categoryNameToId: Map<String, Int> = emptyMap()

    fun loadCatalog(context: Context) {
        appCtx = context.applicationContext
        if (bundled.isEmpty()) {
            bundled = Catalog.load(appCtx!!)
            bundledByGuid = bundled.associateBy { it.guid }
        }
        val fam = currentFamilyId
        if (fam == null) {
            // A catalog already in memory is kept rather than replaced by the bundled list.
            if (catalog.isEmpty()) {
                catalog = bundled
                categoryOrder = bundled.map { it.category_de }.distinct()
            }
        } else {
            // The cache fills the catalog at once; the server copy replaces it later.
            loadCachedCatalog(fam)
            viewModelScope.launch { loadServerCatalog(fam) }
        }
    }

    // The last catalog loaded is cached in the session store.
    internal fun catalogCacheKey(famId: Int) = "catalog_cache_$famId"

    private fun loadCachedCatalog(famId: Int) {
        val s = Session.getString(catalogCacheKey(famId)) ?: return
        try {
            val c = gson.fromJson(s, CatalogCache::class.java) ?: return
            // An empty cached list leaves the current catalog untouched.
            if (c.products.isNotEmpty()) {
                catalog = c.products
                categoryOrder = c.order
                categoryNameToId = c.nameToId
            }
        } catch (_: Exception) {}
    }

    private fun persistCatalog() {
        // Without a household nothing is cached.
        val fam = currentFamilyId ?: return
        try {
            Session.putString(
                catalogCacheKey(fam),
                gson.toJson(CatalogCache(catalog, categoryOrder, categoryNameToId))
            )
        } catch (_: Exception) {}
    }

    // ── Catalog writes while offline ────────────────────────────
    // Catalog changes are queued locally per household and replayed in
    // order later.

    internal fun opsKey(fam: Int) = "catalog_ops_$fam"

    private fun loadOps(fam: Int): MutableList<CatalogOp> =
        try { gson.fromJson(Session.getString(opsKey(fam)), CatalogOpQueue::class.java)?.ops?.toMutableList() ?: mutableListOf() }
        catch (_: Exception) { mutableListOf() }

    private fun saveOps(fam: Int, ops: List<CatalogOp>) {
        try { Session.putString(opsKey(fam), gson.toJson(CatalogOpQueue(ops))) } catch (_: Throwable) {}
    }

    private fun enqueueOp(fam: Int, op: CatalogOp) {
        val ops = loadOps(fam); ops.add(op); saveOps(fam, ops)
    }

    // True if catalog changes are still waiting to be replayed.
    fun hasPendingCatalogOps(fam: Int): Boolean = loadOps(fam).isNotEmpty()

    // Hands out negative temporary category ids, counting down.
    private fun nextTempCatId(): Int {
        // With no stored value this starts from -1, so the ids run -2, -3, -4 and so on.
        val cur = Session.getString("temp_cat_seq")?.toIntOrNull() ?: -1
        val next = cur - 1
        Session.putString("temp_cat_seq", next.toString())
        return next
    }

    // Replays the queued catalog changes in the order they were made. Stops
    // at the first failed one, which stays queued with the rest. Temporary
    // category ids and guids are mapped to real ids along the way. Once the
    // queue is empty the catalog is fetched again.
    suspend fun flushCatalogOps(hh: Int) {
        // A second call while a flush is running returns at once; the finally block clears the
        // flag even if replay or fetch throws.
        if (flushingOps) return
        flushingOps = true
        try {
            var ops = loadOps(hh)
            // These remaps live only for this run, so ops using a temporary id must follow their
            // creating op in the same flush.
            val catRemap = HashMap<Int, Int>()
            val guidRemap = HashMap<String, Int>()
            while (ops.isNotEmpty()) {
                // A thrown exception counts as a failure and stops the replay with this op still
                // queued.
                val ok = try { replayOp(ops.first(), hh, catRemap, guidRemap) } catch (_: Exception) { false }
                if (!ok) break
                // Each replayed op is removed and the queue saved right away, so an interrupted
                // flush does not send it again.
                ops = ops.drop(1).toMutableList()
                saveOps(hh, ops)
            }
            // The catalog is fetched again only when every queued op went through.
            if (ops.isEmpty()) fetchAndApplyCatalog(hh)
        } finally {
            flushingOps = false
        }
    }
}
