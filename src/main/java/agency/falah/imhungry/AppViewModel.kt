/*
 * Holds the app's Compose-observable state and runs the user's actions against the backend through
 * ApiClient, with Session as a local store so screens keep working offline. Most actions follow
 * one path: check input, change state at once, write it to Session, then launch a coroutine on
 * viewModelScope that talks to the server and replaces or patches the state from the answer. Edits
 * to the older catalog are queued per household as CatalogOp entries and replayed in order by
 * flushCatalogOps, with negative temporary category ids and product guids mapped to server ids
 * along the way. The household item screens use a separate data set (householdCategories,
 * householdItems) that remapV2 turns into the same catalog and categoryOrder state. Much depends
 * on currentFamilyId, taken from the first loaded family, and on appCtx, which loadCatalog or
 * loadHome must set before bundled data can be reloaded or server images cached.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.ApiUser
import agency.falah.imhungry.data.Catalog
import agency.falah.imhungry.data.CatalogProduct
import agency.falah.imhungry.data.CreateResponse
import agency.falah.imhungry.data.Family
import agency.falah.imhungry.data.HouseholdCategory
import agency.falah.imhungry.data.HouseholdItem
import agency.falah.imhungry.data.ServerCategory
import agency.falah.imhungry.data.ServerProduct
import agency.falah.imhungry.data.Session
import agency.falah.imhungry.data.Suggestion
import agency.falah.imhungry.data.TaxSuper
import agency.falah.imhungry.data.UpdateInfo
import agency.falah.imhungry.data.Updater
import agency.falah.imhungry.ui.i18n.AppLang
import agency.falah.imhungry.ui.i18n.I18n

import android.content.Context
import android.util.Base64

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * UI state + repository. Loads normalised catalog into Compose state and
 * performs the operations the user triggers.
 */
class AppViewModel : ViewModel() {
    /**
     * One Gson instance serialises every JSON blob this class keeps in Session: the cached user,
     * catalog cache, op queue and families.
     */
    private val gson = Gson()

    /**
     * A missing or empty preference, or the literal "system", follows the device language through
     * AppLang.system(); any other stored value, for example "fr", goes through AppLang.fromCode.
     */
    private fun resolveLanguage(): AppLang {
        val saved = Session.getString("preferred_language")
        return if (saved.isNullOrEmpty() || saved == "system") AppLang.system()
        else AppLang.fromCode(saved)
    }

    /**
     * Seeded once when the ViewModel is built; t() reads it on every call, so messages formatted
     * after changeLanguage come out in the new language.
     */
    var language: AppLang by mutableStateOf(resolveLanguage())
        private set
    /**
     * Reads Session rather than language, because language holds the already resolved device
     * language and cannot show whether "system" was the choice.
     */
    val followingSystem: Boolean
        get() {
            val saved = Session.getString("preferred_language")
            return saved.isNullOrEmpty() || saved == "system"
        }

    /**
     * The code is stored exactly as given, "system" included, so that followingSystem and the next
     * resolveLanguage see the same choice.
     */
    fun changeLanguage(code: String) {
        Session.putString("preferred_language", code)
        language = if (code == "system") AppLang.system() else AppLang.fromCode(code)
    }

    /**
     * Formats a translation key in the current language, spreading the extra arguments into
     * I18n.format, as in t("common.network_error", e.message).
     */
    internal fun t(key: String, vararg args: Any?): String = I18n.format(key, language, *args)

    /**
     * The signed-in account. Login, register and refreshUser set it; name edits change it before
     * the server confirms; cacheUser copies it to "user_cache" for offline starts.
     */
    var user: ApiUser? by mutableStateOf(null)
        internal set
    /**
     * Defaults to true when the "auto_update" key has never been stored.
     */
    var autoUpdate: Boolean by mutableStateOf(Session.getBool("auto_update", true))
        private set
    fun changeAutoUpdate(enabled: Boolean) {
        autoUpdate = enabled
        Session.putBool("auto_update", enabled)
    }
    /**
     * Order matters: currentFamilyId takes the first entry, and every household-scoped catalog and
     * selection call uses that id.
     */
    var families: List<Family> by mutableStateOf(emptyList())
        internal set
    /**
     * Products the catalog screens show. It is filled from the bundled list, the Session cache,
     * server data or remapV2, and local edits replace it wholesale so Compose sees a new list.
     */
    var catalog: List<CatalogProduct> by mutableStateOf(emptyList())
        internal set
    /**
     * Category names in display order; productsByCategory drops any product whose category is not
     * listed here.
     */
    var categoryOrder: List<String> by mutableStateOf(emptyList())
        internal set
    /**
     * Guids of the products chosen in the private scope, mirrored to Session under the key from
     * selKey("private").
     */
    var selectedPrivate: Set<String> by mutableStateOf(emptySet())
        internal set
    /**
     * Guids chosen for the current family, mirrored to Session under "family_<id>".
     */
    var selectedFamily: Set<String> by mutableStateOf(emptySet())
        internal set
    /**
     * Set while an account or family request runs; each of those coroutines resets it after its
     * try/catch, whatever the outcome.
     */
    var loading: Boolean by mutableStateOf(false)
        private set
    /**
     * Message for the UI; most requests clear it when they start and set it on a failed check, a
     * server error or an exception.
     */
    var error: String? by mutableStateOf(null)
    fun clearError() { error = null }
    /**
     * Seeded from the avatar file already saved in Session.
     */
    var avatarPath: String? by mutableStateOf(Session.avatarPath())
        internal set
    /**
     * Notices that are not errors, such as "verification mail sent"; login clears it together with
     * error.
     */
    var info: String? by mutableStateOf(null)
    fun clearInfo() { info = null }
    /**
     * The update offered by checkForUpdateInfo; dismissUpdate also forgets any downloaded file so
     * installUpdate cannot fire.
     */
    var updateInfo: UpdateInfo? by mutableStateOf(null)
        internal set
    fun dismissUpdate() { updateInfo = null; updateFile = null }

    /**
     * Kept only in memory, so a new ViewModel checks for updates once again.
     */
    private var updateChecked = false
    /**
     * Set when downloadUpdate ends; installUpdate does nothing while it is null.
     */
    var updateFile: File? by mutableStateOf(null)
        private set
    /**
     * Guards downloadUpdate against starting a second download.
     */
    var updateDownloading: Boolean by mutableStateOf(false)
        private set
    /**
     * Keeps the last non-negative value Updater.download reported; negative values mean an unknown
     * size and leave it as it was.
     */
    var updateProgress: Float by mutableStateOf(0f)
        private set
    /**
     * Application context taken from loadCatalog or loadHome; until one of them runs,
     * decodeToCache returns null and fetchAndApplyCatalog cannot reload the bundled list.
     */
    private var appCtx: Context? = null      // contexto de la app
    /**
     * Stops two coroutines from replaying the same queue at once. viewModelScope runs on the main
     * thread, so the check and set before the first suspension cannot interleave.
     */
    private var flushingOps = false          // guard de drenado de cola

    // datos v2
    private var bundled: List<CatalogProduct> = emptyList()
    /**
     * Lets server items with an asset_guid find their bundled product, for its image and its EN/FR
     * names.
     */
    private var bundledByGuid: Map<String, CatalogProduct> = emptyMap()
    /**
     * Category name to server id. Negative values are temporary ids from nextTempCatId, waiting
     * for their c_add op to be replayed.
     */
    private var categoryNameToId: Map<String, Int> = emptyMap()
    /**
     * Filled once by loadTaxonomy and never cleared here.
     */
    var taxonomy by mutableStateOf<List<TaxSuper>>(emptyList())
        private set
    /**
     * Household categories from the V2 API; their order is the order remapV2 gives categoryOrder.
     */
    var householdCategories by mutableStateOf<List<HouseholdCategory>>(emptyList())
        internal set
    /**
     * Household items from the V2 API, turned into catalog entries by remapV2.
     */
    var householdItems by mutableStateOf<List<HouseholdItem>>(emptyList())
        internal set
    /**
     * Filled by suggest and emptied by clearSuggestions or a query shorter than three characters.
     */
    var suggestions by mutableStateOf<List<Suggestion>>(emptyList())
        private set
    /**
     * Set while a V2 create or category change runs.
     */
    var v2Busy by mutableStateOf(false)
        private set
    /** The last successful createProduct answer, for the catalog screen's result message. */
    var lastCreated by mutableStateOf<CreateResponse?>(null)

    /**
     * Null when the user has no family; catalog methods then skip all server work and selKey falls
     * back to "family_0".
     */
    val currentFamilyId: Int? get() = families.firstOrNull()?.id

    // Solo se comprueba una vez por sesión salvo que se fuerce
    fun checkForUpdate(context: Context, force: Boolean = false) {
        // The flag is set before launching, so calls made while a check is still running also
        // return early; force skips the guard.
        if (updateChecked && !force) return
        updateChecked = true
        viewModelScope.launch {
            checkForUpdateInfo(context)
        }
    }

    fun downloadUpdate(context: Context) {
        // No-op without an offered update or while a download runs; both guards are read before
        // the coroutine starts.
        val info = updateInfo ?: return
        if (updateDownloading) return
        viewModelScope.launch {
            updateDownloading = true
            updateProgress = 0f
            // un progreso negativo significa tamaño desconocido
            val file = Updater.download(context, info) { progress ->
                if (progress >= 0f) updateProgress = progress
            }
            // Reset even when the download returns null; updateFile is then null and installUpdate
            // stays a no-op.
            updateDownloading = false
            updateFile = file
        }
    }

    fun installUpdate(context: Context) {
        val file = updateFile ?: return
        // Without permission to install packages the settings screen opens and updateFile is kept,
        // so a later call can install once access is granted.
        if (Updater.canInstallPackages(context)) {
            Updater.install(context, file)
            return
        }
        Updater.openInstallPermissionSettings(context)
    }

    fun register(
        name: String,
        email: String,
        password: String,
        avatarB64: String? = null,
        onSuccess: () -> Unit
    ) {
        // Checked before any coroutine starts, so blank input never reaches the server and loading
        // never flips.
        if (name.isBlank() || email.isBlank() || password.isBlank()) {
            error = t("vm.err_fill_all_fields")
            return
        }
        viewModelScope.launch {
            loading = true
            error = null
            try {
                // Only name, email and password are always sent; the avatar key is added when one
                // is available.
                val body = HashMap<String, String>()
                body["name"] = name
                body["email"] = email
                body["password"] = password
                // Falls back to an avatar saved locally, so a photo picked before sign-up is sent
                // with the account.
                val avatar = avatarB64 ?: Session.avatarBase64()
                if (avatar != null) body["avatar"] = avatar
                val res = ApiClient.service.register(body = body)
                val token = res.token
                // Both ok and a non-null token are needed; an ok answer without a token ends in
                // the error branch.
                if (res.ok && token != null) {
                    // The token is saved and the user cached before the families load; onSuccess
                    // runs as soon as that load has been launched, not when it ends, since
                    // loadFamilies starts its own coroutine.
                    Session.save(token)
                    user = res.user; avatarPath = Session.avatarPath()
                    cacheUser()
                    loadFamilies()
                    onSuccess()
                } else {
                    error = res.error ?: t("vm.err_register_failed")
                }
            } catch (e: Exception) {
                // The exception's message, which may be null, is passed to the translation as its
                // format argument.
                error = t("common.network_error", e.message)
            }
            // Outside the try, so success, server refusal and exception all clear the flag.
            loading = false
        }
    }

    /**
     * Same flow as register but also clears info, and it does not refresh avatarPath.
     */
    fun login(email: String, password: String, onSuccess: () -> Unit) {
        if (email.isBlank() || password.isBlank()) {
            error = t("vm.err_enter_email_password")
            return
        }
        viewModelScope.launch {
            loading = true
            error = null; info = null
            try {
                val res = ApiClient.service.login(body = mapOf("email" to email, "password" to password))
                val token = res.token
                if (res.ok && token != null) {
                    Session.save(token)
                    user = res.user
                    cacheUser()
                    loadFamilies()
                    onSuccess()
                } else {
                    error = res.error ?: t("vm.err_login_failed")
                }
            } catch (e: Exception) {
                error = t("common.network_error", e.message)
            }
            loading = false
        }
    }

    fun logout(onDone: () -> Unit) {
        // Hands off to the suspend logoutUser, passing the family id read when the coroutine
        // starts.
        viewModelScope.launch { logoutUser(currentFamilyId, onDone) }
    }

    // ========== AUTH CACHE (offline resilience) ==========
    internal fun cacheUser(){ runCatching { user?.let { Session.putString("user_cache", gson.toJson(it)) } } }
    /**
     * Any malformed cached JSON is swallowed by runCatching and user stays as it was.
     */
    private fun loadCachedUser(){ runCatching { Session.getString("user_cache")?.let { user = gson.fromJson(it, ApiUser::class.java) } } }
    /**
     * True while a name or an avatar edit is still waiting to reach the server.
     */
    private fun hasPendingProfile() = Session.getString("pending_name") != null || Session.getBool("pending_avatar", false)

    // Try pushing queued name/avatar to the backend.
    // If anything fails (offline etc.) we leave flags set and simply retry next time.
    private suspend fun flushProfileIfPending(){
        // A queued name is sent first. On ok its key is cleared and the server's user is taken, or
        // the local one with the new name; a non-ok answer keeps the key and goes on; an exception
        // returns at once and skips the avatar too.
        Session.getString("pending_name")?.let { n ->
            try { ApiClient.service.updateProfile(body = mapOf("name" to n))
                .also { if (it.ok) { Session.putString("pending_name", null); user = it.user ?: user?.copy(name = n); cacheUser() } } }
            catch (_: Exception) { return }
        }
        // With no local avatar data the flag is cleared without a request. Otherwise it is cleared
        // once updateProfile returns without throwing; the answer's ok field is not read.
        if (Session.getBool("pending_avatar", false)) {
            val data = Session.avatarBase64()
            if (data != null) {
                try { ApiClient.service.updateProfile(body = mapOf("avatar" to data)) }
                catch (_: Exception) { return }
            }
            Session.putBool("pending_avatar", false)
        }
    }

    /**
     * Shows cached data first, then syncs queued profile edits, then asks the server for the
     * current user.
     */
    fun refreshUser() {
        // Seed from cache immediately so the UI never blanks on a flaky connection.
        if (user == null) loadCachedUser()
        // Without a token only the cached user is shown and no request is made.
        if (Session.token == null) return
        viewModelScope.launch {
            flushProfileIfPending()   // sync any name/avatar saved while offline
            if (hasPendingProfile()) return@launch   // don't clobber queued edits with stale /me
            try {
                val r = ApiClient.service.me()
                // A non-ok answer keeps the current user and sets no error.
                if (r.ok) { user = r.user; cacheUser() }
            } catch (_: Exception) { /* offline — keep cached user, no error */ }
        }
    }

    /**
     * The photo is saved and avatarPath updated at once; the background call to the setAvatar
     * overload taking the saved file runs only if Session returned one.
     */
    fun setAvatar(raw: ByteArray) {
        val f = Session.saveAvatarFromBytes(raw)
        avatarPath = Session.avatarPath()
        if (f != null) viewModelScope.launch { setAvatar(f) }
    }

    fun updateName(name: String, onDone: () -> Unit) {
        // The name is trimmed before both the check and the update, so "  Ana " is stored as
        // "Ana".
        val n = name.trim(); if (n.isBlank()) { error = t("common.enter_name"); return }
        // Optimistic: update UI + cache instantly; sync to backend in background (queue if offline)
        user = user?.copy(name = n); cacheUser(); error = null; onDone()
        // Calls the suspend updateName overload with the trimmed name; onDone has already run by
        // then.
        viewModelScope.launch { updateName(n) }
    }

    fun changeEmail(newEmail: String, password: String, onDone: () -> Unit) {
        // The address is trimmed and lower-cased before checking, sending and showing it in the
        // notice.
        val e = newEmail.trim().lowercase()
        if (e.isBlank() || password.isBlank()) { error = t("vm.err_enter_email_password"); return }
        viewModelScope.launch {
            loading = true; error = null
            try {
                val r = ApiClient.service.changeEmail(body = mapOf("new_email" to e, "password" to password))
                // If the server sends no user back, the local one is copied with the new address.
                if (r.ok) { user = r.user ?: user?.copy(email = e); info = t("vm.info_verify_sent", e); onDone() }
                else error = r.error ?: t("vm.err_email_change_failed")
            } catch (ex: Exception) { error = t("common.network_error", ex.message) }
            loading = false
        }
    }

    fun changePassword(oldPassword: String, newPassword: String, onDone: () -> Unit) {
        // Blank input is checked first, then a new password shorter than six characters is turned
        // away before any request.
        if (oldPassword.isBlank() || newPassword.isBlank()) { error = t("vm.err_enter_both_passwords"); return }
        if (newPassword.length < 6) { error = t("vm.err_password_min6"); return }
        viewModelScope.launch {
            loading = true; error = null
            try {
                val r = ApiClient.service.changePassword(body = mapOf("old_password" to oldPassword, "new_password" to newPassword))
                if (r.ok) { info = t("vm.info_password_changed"); onDone() }
                else error = r.error ?: t("vm.err_password_change_failed")
            } catch (ex: Exception) { error = t("common.network_error", ex.message) }
            loading = false
        }
    }

    fun forgotPassword(email: String, onDone: () -> Unit) {
        // Trimmed and lower-cased like changeEmail; only a blank address is turned away here.
        val e = email.trim().lowercase(); if (e.isBlank()) { error = t("vm.err_enter_email"); return }
        viewModelScope.launch {
            loading = true; error = null
            try {
                // The response is not checked; the same notice is shown either way
                ApiClient.service.forgotPassword(body = mapOf("email" to e))
                info = t("vm.info_reset_sent")
                onDone()
            } catch (ex: Exception) { error = t("common.network_error", ex.message) }
            loading = false
        }
    }

    // Asks the server to send the verification mail again.
    fun resendVerification() {
        viewModelScope.launch {
            try {
                // When not ok the server's error text, or a fallback, goes into info rather than
                // error; exceptions are ignored without a message.
                val r = ApiClient.service.resendVerification()
                info =
                    if (r.ok) t("vm.info_verify_resent")
                    else r.error ?: t("vm.err_could_not_send")
            } catch (_: Exception) {}
        }
    }

    fun verifyEmail(token: String) {
        // Runs verifyEmailRequest with the token in the background; loading and error are not
        // touched here.
        viewModelScope.launch { verifyEmailRequest(token) }
    }

    fun resetPassword(token: String, newPassword: String, onDone: () -> Unit) {
        // Only the new password's length is checked locally; the token goes to the server as
        // given.
        if (newPassword.length < 6) { error = t("vm.err_password_min6"); return }
        viewModelScope.launch {
            loading = true; error = null
            try {
                val r = ApiClient.service.resetPassword(body = mapOf("token" to token, "new_password" to newPassword))
                if (r.ok) { info = t("vm.info_password_changed_login"); onDone() }
                else error = r.error ?: t("vm.err_reset_failed")
            } catch (e: Exception) {
                error = t("common.network_error", e.message)
            }
            loading = false
        }
    }

    // ── Products / categories from the catalog ──────────────────────────────
    // Without a household the bundled default list is shown; with a household
    // the cached and then the server catalog is loaded.

    fun loadCatalog(context: Context) {
        // Keeps the application context for later image caching, and loads the bundled catalog
        // only on the first call.
        appCtx = context.applicationContext
        if (bundled.isEmpty()) {
            bundled = Catalog.load(appCtx!!)
            bundledByGuid = bundled.associateBy { it.guid }
        }
        val fam = currentFamilyId
        // Without a family the bundled list is used only if nothing is shown yet, so local
        // additions survive a reload. The order is each category's first appearance: categories A,
        // B, A give [A, B].
        if (fam == null) {
            if (catalog.isEmpty()) {
                catalog = bundled
                categoryOrder = bundled.map { it.category_de }.distinct()
            }
        } else {
            // The cached catalog is shown right away, then the server copy replaces it in a
            // coroutine.
            loadCachedCatalog(fam)
            viewModelScope.launch { loadServerCatalog(fam) }
        }
    }

    // The last catalog loaded is cached in the session store.
    internal fun catalogCacheKey(famId: Int) = "catalog_cache_$famId"

    private fun loadCachedCatalog(famId: Int) {
        // A missing key returns; a parse error is swallowed; a cache with no products is ignored,
        // so it never blanks a catalog that is already on screen.
        val s = Session.getString(catalogCacheKey(famId)) ?: return
        try {
            val c = gson.fromJson(s, CatalogCache::class.java) ?: return
            if (c.products.isNotEmpty()) {
                catalog = c.products
                categoryOrder = c.order
                categoryNameToId = c.nameToId
            }
        } catch (_: Exception) {}
    }

    private fun persistCatalog() {
        // Writes nothing without a family, so edits made with no family live only in memory.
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

    /**
     * A missing key makes Gson return null and gives an empty queue; corrupt JSON also gives an
     * empty queue, which the next save writes back over it.
     */
    private fun loadOps(fam: Int): MutableList<CatalogOp> =
        try { gson.fromJson(Session.getString(opsKey(fam)), CatalogOpQueue::class.java)?.ops?.toMutableList() ?: mutableListOf() }
        catch (_: Exception) { mutableListOf() }

    /**
     * Rewrites the whole queue each time; write errors are swallowed.
     */
    private fun saveOps(fam: Int, ops: List<CatalogOp>) {
        try { Session.putString(opsKey(fam), gson.toJson(CatalogOpQueue(ops))) } catch (_: Throwable) {}
    }

    /**
     * Read, append, write: new ops go to the end, which keeps them in the order the user made
     * them.
     */
    private fun enqueueOp(fam: Int, op: CatalogOp) {
        val ops = loadOps(fam); ops.add(op); saveOps(fam, ops)
    }

    // True if catalog changes are still waiting to be replayed.
    fun hasPendingCatalogOps(fam: Int): Boolean = loadOps(fam).isNotEmpty()

    // Hands out negative temporary category ids, counting down.
    private fun nextTempCatId(): Int {
        // Starts from -1 when unset or non-numeric, so the first id is -2, then -3 and so on. The
        // counter is stored in Session, so ids are not reused across restarts.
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
        // A second caller returns at once; its ops stay queued and the running loop picks them up,
        // since it reloads the queue after each op.
        if (flushingOps) return
        flushingOps = true
        try {
            var ops = loadOps(hh)
            // These maps last for one flush only; later flushes rely on categoryNameToId and
            // catalog serverIds, which replayOp updates as it goes.
            val catRemap = HashMap<Int, Int>()
            val guidRemap = HashMap<String, Int>()
            while (ops.isNotEmpty()) {
                // An exception from the request counts as a failure, so the op stays at the head
                // of the queue.
                val ok = try { replayOp(ops.first(), hh, catRemap, guidRemap) } catch (_: Exception) { false }
                if (!ok) break
                // The queue is re-read from Session before dropping its head, so ops added during
                // a request are kept. Example: queue [a, b], c enqueued while a is sent, then [b,
                // c] is saved.
                ops = loadOps(hh).drop(1).toMutableList()
                saveOps(hh, ops)
            }
            // The catalog is fetched again only after every op went through; after a failure the
            // local catalog stays on screen.
            if (ops.isEmpty()) fetchAndApplyCatalog(hh)
        } finally {
            flushingOps = false
        }
    }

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
        // An id stored on the op wins, else the name is looked up when the op is replayed.
        // Example: catId -2 with tempMap {-2: 17} gives 17; a temp id with no entry gives null.
        fun productCatId(): Int? =
            resolveCat(op.catId ?: categoryNameToId[op.catName])
        // Tries the server id captured at enqueue, then a guid mapped earlier in this flush, then
        // the serverId of the product still in the catalog.
        fun productServerId(): Int? =
            op.serverId ?: op.guid?.let { guidToServerId[it] } ?: productByGuid(op.guid ?: "")?.serverId
        // Each branch returns true to drop the op from the queue, or false to keep it and stop the
        // flush.
        return when (op.type) {
            "c_add" -> {
                // Dedupe: if a category with the same name already exists on
                // the server, pair the temp id to the real one and skip.
                val existingId = categoryNameToId[op.name]
                // A positive id for the same name means the category already exists on the server,
                // so the temp id is paired with it and no request is sent.
                if (existingId != null && existingId > 0) {
                    op.tempId?.let { tempMap[it] = existingId }
                    true
                } else {
                    val resp = ApiClient.service.categoryAdd(body = mapOf("family_id" to hh, "name" to op.name))
                    if (!resp.ok) false else {
                        // An ok answer without a category_id still drops the op; its temp id then
                        // stays unmapped.
                        resp.category_id?.let { categoryId ->
                            op.tempId?.let { tempMap[it] = categoryId }
                            // Overwrites the name's temp id with the real one and persists it, so
                            // later flushes resolve by name.
                            categoryNameToId = categoryNameToId + (op.name!! to categoryId)
                            persistCatalog()
                        }
                        true
                    }
                }
            }
            "c_rename" -> {
                // A category with no known id, or a temp id never mapped, is treated as done and
                // the op is dropped.
                val realId = resolveCat(op.catId)
                if (realId == null) true
                else ApiClient.service.categoryRename(body = mapOf("category_id" to realId, "name" to op.newName)).ok
            }
            "c_delete" -> {
                val realId = resolveCat(op.catId)
                // Same as rename: with no real id the op is dropped without a request.
                if (realId != null) ApiClient.service.categoryDelete(body = mapOf("category_id" to realId)).ok else true
            }
            "c_reorder" -> {
                // Zeros from reorderCategories and unmapped temp ids are removed. Example: [5, 0,
                // -2 unmapped, 8] sends [5, 8].
                val realIds = (op.orderIds ?: emptyList()).mapNotNull { resolveCat(it) }.filter { it > 0 }
                ApiClient.service.categoryReorder(body = mapOf("family_id" to hh, "order" to realIds)).ok
            }
            "p_add" -> {
                // Skip if already synced (guid mapped, or server already has it).
                val guid = op.guid
                // A guid already mapped in this flush, or a catalog product that already has a
                // serverId, means the add was done before, so it is skipped.
                val existingSid = guid?.let { g -> guidToServerId[g] ?: productByGuid(g)?.serverId }
                if (guid != null && existingSid != null) {
                    guidToServerId[guid] = existingSid
                    true
                } else {
                    val catId = productCatId()
                    // The category has no real id yet; the op stays queued and blocks the ops
                    // behind it until the category's c_add replays.
                    if (catId == null || catId < 0) false
                    else {
                        val body: HashMap<String, Any?> = hashMapOf(
                            "family_id" to hh, "name" to op.name, "category_id" to catId
                        )
                        // The photo is read from its local file at replay time; if it cannot be
                        // read, the product is sent without an image.
                        if (op.hasImage) fileToBase64(op.imagePath)?.let { body["image"] = it }
                        val resp = ApiClient.service.catalogAdd(body = body)
                        if (!resp.ok) false else {
                            resp.product_id?.let { productId ->
                                op.guid?.let { guidToServerId[it] = productId }
                                // Writes the new server id into the matching catalog entry and
                                // persists it, so later edits and deletes can find it.
                                catalog = catalog.map { if (it.guid == op.guid) it.copy(serverId = productId) else it }
                                persistCatalog()
                            }
                            true
                        }
                    }
                }
            }
            "p_edit" -> {
                // A product without a server id cannot be edited yet, so the op stays queued and
                // is retried.
                val sid = productServerId()
                if (sid == null) false
                else {
                    val body: HashMap<String, Any?> = hashMapOf("product_id" to sid, "name" to op.name)
                    // A category is sent only once it resolves to a real, positive id; otherwise
                    // the product keeps its server-side category.
                    productCatId()?.let { resolved -> if (resolved > 0) body["category_id"] = resolved }
                    if (op.hasImage) fileToBase64(op.imagePath)?.let { body["image"] = it }
                    ApiClient.service.catalogEdit(body = body).ok
                }
            }
            "p_move" -> {
                // Needs both a product server id and a real category id; either missing keeps the
                // op queued.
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
                // A product that never got a server id has nothing to delete on the server, so the
                // op is dropped.
                if (sid != null) ApiClient.service.catalogDelete(body = mapOf("product_id" to sid)).ok else true
            }
            "p_reorder" -> {
                // Guids with no known server id are left out of the order sent, but the op still
                // counts as done.
                val catId = resolveCat(op.catId ?: categoryNameToId[op.catName])
                if (catId == null || catId <= 0) false else {
                    val realOrder = (op.orderGuids ?: emptyList()).mapNotNull { g -> guidToServerId[g] ?: productByGuid(g)?.serverId }
                    ApiClient.service.catalogReorder(body = mapOf("category_id" to catId, "order" to realOrder)).ok
                }
            }
            else -> true // unknown op is dropped
        }
    }

    // Pending local catalog ops are pushed first; otherwise the server catalog is fetched and applied.
    private suspend fun loadServerCatalog(famId: Int) {
        // Queued edits go first; after they all replay, flushCatalogOps fetches the server catalog
        // itself.
        if (hasPendingCatalogOps(famId)) {
            flushCatalogOps(famId)
        } else {
            fetchAndApplyCatalog(famId)
        }
    }

    // ===== Catalog =====

    // Fetches fresh categories+products for [famId] from the server and applies
    // them to [catalog]/[categoryOrder]. On failure falls back to the bundled
    // catalog if the catalog is still empty.
    private suspend fun fetchAndApplyCatalog(famId: Int) {
        try {
            // Categories and products come from two separate requests; a null list is read as
            // empty.
            var cats = ApiClient.service.categories(familyId = famId).categories ?: emptyList()
            var prods = ApiClient.service.catalog(familyId = famId).products ?: emptyList()
            // Fresh family with no server data yet: seed it from the bundled catalog.
            if (cats.isEmpty() && prods.isEmpty()) {
                // The bundled list may not be loaded yet; it can only be reloaded once appCtx is
                // set.
                if (bundled.isEmpty()) {
                    appCtx?.let { ctx ->
                        bundled = Catalog.load(ctx)
                        bundledByGuid = bundled.associateBy { it.guid }
                    }
                }
                // Each bundled product is sent with its guid and its German name and category.
                val items = bundled.map { b ->
                    mapOf("guid" to b.guid, "name" to b.name_de, "category" to b.category_de)
                }
                // The seed answer is not read; categories and products are fetched again to pick
                // up whatever the server made.
                ApiClient.service.catalogSeed(body = mapOf("family_id" to famId, "items" to items))
                cats = ApiClient.service.categories(familyId = famId).categories ?: emptyList()
                prods = ApiClient.service.catalog(familyId = famId).products ?: emptyList()
            }
            applyServerData(cats, prods)
        } catch (_: Exception) {
            // Server unreachable → fall back to bundled catalog.
            if (catalog.isEmpty()) {
                // When the server is unreachable, the bundled list is used only if nothing is
                // shown yet, so cached data stays.
                catalog = bundled
                categoryOrder = bundled.map { it.category_de }.distinct()
            }
        }
    }

    private fun applyServerData(cats: List<ServerCategory>, prods: List<ServerProduct>) {
        // By the server's position; with duplicate names, associate keeps the last id.
        val sortedCats = cats.sortedWith(CategoryPositionComparator())
        categoryOrder = sortedCats.map { it.name }
        categoryNameToId = sortedCats.associate { it.name to it.id }
        val catIdToName = sortedCats.associate { it.id to it.name }
        // A product's category is its explicit name, else the name for its category_id, else
        // "Sonstiges".
        catalog = prods.map { p ->
            val catName = p.category ?: p.category_id?.let { catIdToName[it] } ?: "Sonstiges"
            toCatalogProduct(p, catName)
        }
        // The fresh server data becomes the new cache for this family.
        persistCatalog()
    }

    private fun toCatalogProduct(p: ServerProduct, catName: String): CatalogProduct {
        // Bundled items keep their asset guid; others get "srv_" plus their id, so id 42 becomes
        // "srv_42".
        val guid = p.asset_guid ?: "srv_${p.id}"
        val b = p.asset_guid?.let { bundledByGuid[it] }
        // The bundled image path, or an empty string when the item has no bundled match.
        val assetPath = b?.image ?: ""
        // A non-blank server image is decoded to a file; a failed decode leaves customImagePath
        // null.
        val imgPath = p.image?.takeIf { it.isNotBlank() }?.let { decodeToCache(it, p.id) }
        // DE name comes from the server. Bundled products whose DE name still matches keep
        // their EN/FR translations from the local catalog; otherwise the server name is used.
        val matched = b != null && b.name_de == p.name
        return CatalogProduct(
            guid = guid, category = catName, category_de = catName,
            name_de = p.name,
            name_en = if (matched) b!!.name_en else p.name,
            name_fr = if (matched) b!!.name_fr else p.name,
            image = assetPath, customImagePath = imgPath, serverId = p.id,
        )
    }

    private fun decodeToCache(b64: String, id: Int): String? {
        // The file name uses the id and the base64 length: id 7 with 1200 characters gives
        // prod_7_1200.jpg. An existing file is reused without decoding again; an image of another
        // length gets a new file.
        val ctx = appCtx ?: return null
        return try {
            val dir = File(ctx.filesDir, "product_images"); dir.mkdirs()
            val f = File(dir, "prod_${id}_${b64.length}.jpg")
            if (!f.exists()) f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
            f.absolutePath
        } catch (_: Exception) { null }
    }

    private fun fileToBase64(path: String?): String? {
        // NO_WRAP keeps the base64 on one line for the JSON body; an unreadable file gives null.
        if (path == null) return null
        return try { Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP) } catch (_: Exception) { null }
    }

    fun productsByCategory(): List<Pair<String, List<CatalogProduct>>> {
        // Groups by category_de in catalog order, then orders the groups by categoryOrder.
        // Categories with no products are left out, and so are products whose category is missing
        // from categoryOrder.
        val map = LinkedHashMap<String, MutableList<CatalogProduct>>()
        for (p in catalog) map.getOrPut(p.category_de) { mutableListOf() }.add(p)
        return categoryOrder.mapNotNull { catDe -> map[catDe]?.let { catDe to it } }
    }

    /**
     * Linear search that returns the first product with that guid.
     */
    fun productByGuid(guid: String): CatalogProduct? = catalog.firstOrNull { it.guid == guid }

    fun addProduct(name: String, category: String, customImagePath: String?) {
        // Name and category are trimmed; either empty sets an error and adds nothing.
        val n = name.trim(); val c = category.trim()
        if (n.isEmpty() || c.isEmpty()) { error = t("products.err_name_category"); return }
        // The guid is "custom_" plus the current time in milliseconds; p_add later uses it to map
        // the product to its server id.
        val guid = "custom_${System.currentTimeMillis()}"
        catalog = catalog + CatalogProduct(
            guid = guid, category = c, category_de = c,
            name_de = n, customImagePath = customImagePath
        )
        // A new category is added at the end of the order.
        if (c !in categoryOrder) categoryOrder = categoryOrder + c
        persistCatalog()
        // Only with a family is the add queued; its catId may be null or a negative temp id,
        // resolved when it replays.
        currentFamilyId?.let { fam ->
            enqueueOp(fam, CatalogOp(
                type = "p_add", guid = guid, name = n, catName = c,
                catId = categoryNameToId[c],
                hasImage = customImagePath != null,
                imagePath = customImagePath,
            ))
            viewModelScope.launch { flushCatalogOps(fam) }
        }
    }

    /** Rename + recategorize an existing product (matched by guid). [customImagePath] is a
     *  new image file path, or null to keep the current photo. */
    fun editProduct(guid: String, name: String, category: String, customImagePath: String?) {
        // Same checks as addProduct; an unknown guid changes nothing and queues nothing.
        val cleanName = name.trim()
        val cleanCategory = category.trim()
        if (cleanName.isEmpty() || cleanCategory.isEmpty()) { error = t("products.err_name_category"); return }
        val product = productByGuid(guid) ?: return
        val updated = catalog.map {
            if (it.guid == guid) it.copy(
                name_de = cleanName, category = cleanCategory, category_de = cleanCategory,
                customImagePath = customImagePath ?: product.customImagePath
            ) else it
        }
        catalog = updated
        if (!categoryOrder.contains(cleanCategory)) {
            categoryOrder = categoryOrder + cleanCategory
        }
        persistCatalog()

        val fam = currentFamilyId ?: return
        // An image is sent only when a new path was given and it differs from the current one.
        val photoChanged = customImagePath != null && customImagePath != product.customImagePath
        enqueueOp(fam, CatalogOp(
            type = "p_edit", guid = guid, serverId = product.serverId,
            name = cleanName, catName = cleanCategory, catId = categoryNameToId[cleanCategory],
            hasImage = photoChanged, imagePath = if (photoChanged) customImagePath else null
        ))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    /**
     * An unknown guid does nothing. The server id is read before the product leaves the catalog,
     * since replay can no longer look it up there.
     */
    fun deleteProduct(guid: String) {
        val product = productByGuid(guid) ?: return
        catalog = catalog.filter { it.guid != guid }
        persistCatalog()

        val fam = currentFamilyId ?: return
        enqueueOp(fam, CatalogOp(type = "p_delete", guid = guid, serverId = product.serverId))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    /**
     * Names are compared exactly after trimming; a duplicate sets an error.
     */
    fun addCategory(name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) { error = t("common.enter_name"); return }
        if (categoryOrder.contains(clean)) { error = t("vm.err_category_exists"); return }
        categoryOrder = categoryOrder + clean

        // Without a family the category exists only in memory, since persistCatalog writes nothing
        // then.
        val fam = currentFamilyId ?: run { persistCatalog(); return }
        // Until the server assigns an id, the new category is keyed by a temporary one.
        val tempId = nextTempCatId()
        // The temp id stands in for the name until c_add replays and replaces it.
        categoryNameToId = categoryNameToId + (clean to tempId)
        persistCatalog()
        enqueueOp(fam, CatalogOp(type = "c_add", name = clean, tempId = tempId))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    /**
     * A blank name or the same name is ignored without an error.
     */
    fun renameCategory(old: String, newName: String) {
        val clean = newName.trim()
        if (clean.isEmpty() || clean == old) return
        // Read before the map is updated; it may be null, a real id or a temp id resolved at
        // replay.
        val id = categoryNameToId[old]
        catalog = catalog.map { if (it.category_de == old) it.copy(category = clean, category_de = clean) else it }
        categoryOrder = categoryOrder.map { if (it == old) clean else it }
        if (id != null) categoryNameToId = (categoryNameToId - old) + (clean to id)
        persistCatalog()

        val fam = currentFamilyId ?: return
        enqueueOp(fam, CatalogOp(type = "c_rename", catId = id, newName = clean))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    /**
     * Removes the category's products from the local catalog too; the queued op carries only the
     * id, which may be null and is then dropped at replay.
     */
    fun deleteCategory(name: String) {
        val id = categoryNameToId[name]
        catalog = catalog.filter { it.category_de != name }
        categoryOrder = categoryOrder.filter { it != name }
        categoryNameToId = categoryNameToId - name
        persistCatalog()

        val fam = currentFamilyId ?: return
        enqueueOp(fam, CatalogOp(type = "c_delete", catId = id))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    /**
     * Names with no known id go into the op as 0, and replay leaves them out.
     */
    fun reorderCategories(newOrder: List<String>) {
        categoryOrder = newOrder
        persistCatalog()

        val fam = currentFamilyId ?: return
        val ids = newOrder.map { categoryNameToId[it] ?: 0 }
        enqueueOp(fam, CatalogOp(type = "c_reorder", orderIds = ids))
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    /**
     * Products are matched by guid against the previous catalog; new guids get no move op.
     */
    fun applyCatalog(newList: List<CatalogProduct>) {
        val oldByGuid = catalog.associateBy { it.guid }
        catalog = newList
        persistCatalog()

        val fam = currentFamilyId ?: return
        // Each product whose category changed gets a p_move op.
        for (p in newList) {
            val old = oldByGuid[p.guid]
            if (old != null && old.category_de != p.category_de) {
                enqueueOp(fam, CatalogOp("p_move", guid = p.guid, catName = p.category_de,
                    catId = categoryNameToId[p.category_de]))
            }
        }
        // One p_reorder op per category, in the order categories first appear in the new list.
        // Example: [x in A, y in B, z in A] queues A with [x, z], then B with [y].
        for ((catName, prods) in newList.groupBy { it.category_de }) {
            val catId = categoryNameToId[catName]
            enqueueOp(fam, CatalogOp("p_reorder",
                catName = catName, catId = catId,
                orderGuids = prods.map { it.guid }))
        }
        viewModelScope.launch { flushCatalogOps(fam) }
    }

    /**
     * "private" or "family_<id>"; without a family the key is "family_0".
     */
    private fun selKey(scope: String): String =
        if (scope == "private") "private" else "family_${currentFamilyId ?: 0}"

    /**
     * For example "sel_dirty_family_12" or "sel_dirty_private".
     */
    private fun dirtyKey(scope: String): String = "sel_dirty_${selKey(scope)}"

    private fun isSelDirty(scope: String): Boolean = Session.getBool(dirtyKey(scope), false)

    internal fun setSelDirty(scope: String, v: Boolean) = Session.putBool(dirtyKey(scope), v)

    // Replaces the server-side selection with the local one when the local one is marked dirty.
    private suspend fun flushSelectionIfDirty(scope: String) {
        // The server selection is cleared, then every local guid is set again. Answers are not
        // read; an exception leaves the flag set, so the whole replacement repeats next time.
        if (!isSelDirty(scope)) return
        try {
            if (scope == "private") {
                val set = selectedPrivate
                ApiClient.service.clearSelection(body = mapOf("scope" to "private"))
                set.forEach { guid ->
                    ApiClient.service.setSelection(body = mapOf(
                        "scope" to "private", "product_guid" to guid, "active" to true))
                }
                setSelDirty(scope, false)
            } else {
                // Without a family nothing is sent and the flag stays set.
                val fid = currentFamilyId ?: return
                val set = selectedFamily
                ApiClient.service.clearSelection(body = mapOf("scope" to "family", "family_id" to fid))
                set.forEach { guid ->
                    ApiClient.service.setSelection(body = mapOf(
                        "scope" to "family", "family_id" to fid,
                        "product_guid" to guid, "active" to true))
                }
                setSelDirty(scope, false)
            }
        } catch (_: Exception) { }
    }

    fun loadSelection(scope: String) {
        // The cached selection is shown first, then replaced by the server's if the request
        // succeeds.
        val key = selKey(scope)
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
                        // A null guid list is read as an empty selection and is cached as well.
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

    /**
     * Changes the set and its Session copy at once, then syncs through the suspend toggleProduct
     * overload with the direction it chose.
     */
    fun toggleProduct(product: CatalogProduct, scope: String) {
        val key = selKey(scope)
        val adding: Boolean
        if (scope == "private") {
            adding = product.guid !in selectedPrivate
            selectedPrivate = if (adding) selectedPrivate + product.guid else selectedPrivate - product.guid
            Session.saveSelection(key, selectedPrivate)
        } else {
            // The family scope needs a family; without one nothing changes.
            if (currentFamilyId == null) return
            adding = product.guid !in selectedFamily
            selectedFamily = if (adding) selectedFamily + product.guid else selectedFamily - product.guid
            Session.saveSelection(key, selectedFamily)
        }
        viewModelScope.launch { toggleProduct(scope, product, adding) }
    }

    /** Live sync: keep this phone current with changes made elsewhere without a manual
     *  refresh. A single lightweight selection-version poll every few seconds; when the
     *  version moves the selection is reloaded. */
    suspend fun liveSyncLoop(scope: String, familyId: Int?) {
        // Runs until the calling coroutine is cancelled; cancellation comes through at delay,
        // which is outside the try.
        var lastV = -1L  // -1 = never read yet
        while (true) {
            try {
                flushSelectionIfDirty(scope) // never let the poll clobber an unsent local toggle
                flushProfileIfPending() // retry a profile save that has not reached the server yet
                // Retry any catalog edit that has not reached the server yet.
                currentFamilyId?.let { fam -> if (hasPendingCatalogOps(fam)) flushCatalogOps(fam) }
                // Asks with the familyId argument, while loadSelection reads currentFamilyId.
                val r = ApiClient.service.syncVersion(scope = scope, familyId = familyId)
                // Only adopt the server's state when it has actually changed AND there is
                // no unsent local toggle pending (never clobber a toggle the user just made).
                // If dirty, lastV stays stale so the change is adopted on a later poll.
                if (r.ok && r.version != lastV && !isSelDirty(scope)) {
                    lastV = r.version
                    // loadSelection starts its own coroutine, so this loop does not wait for the
                    // reload.
                    loadSelection(scope)
                }
            } catch (_: Exception) {
                // offline or transient — ignore, keep polling
            }
            // Polls every four seconds, whether the pass succeeded or failed.
            delay(4000)
        }
    }

    /**
     * Clears the set and its cache at once, then runs clearSelectionScope in the background.
     */
    fun clearSelection(scope: String) {
        val k = selKey(scope)
        if (scope == "private") selectedPrivate = emptySet() else selectedFamily = emptySet()
        Session.saveSelection(k, emptySet())
        viewModelScope.launch {
            clearSelectionScope(scope)
        }
    }

    // ---------- families ----------
    fun loadFamilies() {
        // Show cached families instantly so nothing flashes empty, then refresh in the
        // background. The cache is only replaced on a successful fetch.
        if (families.isEmpty()) loadCachedFamilies()
        // A non-ok answer or an exception keeps the current list and its cache.
        viewModelScope.launch {
            try {
                val r = ApiClient.service.families()
                if (r.ok) {
                    // A null list from an ok answer empties the families and caches that.
                    families = r.families ?: emptyList()
                    cacheFamilies()
                }
            } catch (_: Exception) {}
        }
    }
    /**
     * Stores the list as a JSON array; write errors are swallowed.
     */
    private fun cacheFamilies() {
        try { Session.putString("families_cache", gson.toJson(families)) } catch (_: Throwable) {}
    }
    /**
     * Reads the JSON array back; a corrupt value leaves families as it was.
     */
    private fun loadCachedFamilies() {
        try {
            Session.getString("families_cache")?.let {
                gson.fromJson(it, Array<Family>::class.java)?.let { arr -> families = arr.toList() }
            }
        } catch (_: Throwable) {}
    }

    /**
     * On success the family list reloads in its own coroutine before onDone runs.
     */
    fun createFamily(name: String, onDone: () -> Unit) {
        if (name.isBlank()) { error = t("vm.err_enter_family_name"); return }
        viewModelScope.launch {
            loading = true; error = null
            try {
                val r = ApiClient.service.createFamily(body = mapOf("name" to name))
                if (r.ok) { loadFamilies(); onDone() } else error = r.error
            } catch (e: Exception) { error = t("common.network_error", e.message) }
            loading = false
        }
    }

    /**
     * The invite code is trimmed before sending; the blank check uses the raw input.
     */
    fun joinFamily(code: String, onDone: () -> Unit) {
        if (code.isBlank()) { error = t("vm.err_enter_invite_code"); return }
        viewModelScope.launch {
            loading = true; error = null
            try {
                val r = ApiClient.service.joinFamily(body = mapOf("invite_code" to code.trim()))
                if (r.ok) { loadFamilies(); onDone() } else error = r.error
            } catch (e: Exception) { error = t("common.network_error", e.message) }
            loading = false
        }
    }

    /**
     * Linear search by id; null when the id is not loaded.
     */
    fun familyById(id: Int): Family? = families.find { it.id == id }

    /**
     * Same flow as createFamily, with a fallback message when the server gives none.
     */
    fun renameFamily(id: Int, name: String, onDone: () -> Unit) {
        if (name.isBlank()) { error = t("common.enter_name"); return }
        viewModelScope.launch {
            loading = true; error = null
            try {
                val r = ApiClient.service.renameFamily(body = mapOf("family_id" to id, "name" to name))
                if (r.ok) { loadFamilies(); onDone() } else error = r.error ?: t("vm.err_rename_failed")
            } catch (e: Exception) { error = t("common.network_error", e.message) }
            loading = false
        }
    }

    /**
     * No confirmation here; the request is sent at once and the list reloads on success.
     */
    fun deleteFamily(id: Int, onDone: () -> Unit) {
        viewModelScope.launch {
            loading = true; error = null
            try {
                val resp = ApiClient.service.deleteFamily(body = mapOf("family_id" to id))
                if (resp.ok) {
                    loadFamilies(); onDone()
                } else {
                    error = resp.error ?: t("vm.err_delete_failed")
                }
            } catch (e: Exception) {
                error = t("common.network_error", e.message)
            }
            loading = false
        }
    }

    /**
     * Same flow as deleteFamily, with its own fallback message.
     */
    fun leaveFamily(id: Int, onDone: () -> Unit) {
        viewModelScope.launch {
            loading = true; error = null
            try {
                val resp = ApiClient.service.leaveFamily(body = mapOf("family_id" to id))
                if (resp.ok) {
                    loadFamilies(); onDone()
                } else {
                    error = resp.error ?: t("vm.err_leave_failed")
                }
            } catch (e: Exception) {
                error = t("common.network_error", e.message)
            }
            loading = false
        }
    }

    // ── Catalog (bundled + image) ──────────────────────────────────────────────

    internal fun langCode(): String = language.code

    /**
     * Loads the household view from the V2 API; it uses the same catalog state as loadCatalog.
     */
    fun loadHome(context: Context) {
        appCtx = context.applicationContext
        if (bundled.isEmpty()) {
            bundled = Catalog.load(appCtx!!)
            bundledByGuid = bundled.associateBy { it.guid }
        }
        val fid = currentFamilyId
        if (fid != null) {
            viewModelScope.launch {
                // The language code is read once, so both requests use the same language.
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

                // Both lists are set before remapV2 rebuilds catalog and categoryOrder from them.
                householdCategories = cats
                householdItems = items
                remapV2()
            }
        } else {
            // Without a family both the catalog and the category order are emptied.
            catalog = emptyList()
            categoryOrder = emptyList()
        }
    }

    /**
     * Guids are "v2_" plus the item id, so item 15 becomes "v2_15". A slug with no category name
     * is used as the name, all three language names are the item name, and the image comes from
     * the bundled match or the decoded server image.
     */
    internal fun remapV2() {
        val catNameBySlug = householdCategories.associate { it.slug to it.name }
        categoryOrder = householdCategories.map { it.name }
        catalog = householdItems.map { hi ->
            val bundledProduct = hi.asset_guid?.let { bundledByGuid[it] }
            val catName = catNameBySlug[hi.cat_slug] ?: hi.cat_slug
            val imagePath = hi.image?.takeIf { it.isNotBlank() }
            CatalogProduct(
                guid = "v2_${hi.item_id}",
                category = catName,
                category_de = catName,
                name_de = hi.name,
                name_en = hi.name,
                name_fr = hi.name,
                image = bundledProduct?.image ?: "",
                customImagePath = imagePath?.let { decodeToCache(it, hi.item_id) },
                serverId = hi.item_id,
            )
        }
    }

    /**
     * Runs once per ViewModel; a null or failed answer leaves it empty, so a later call tries
     * again.
     */
    fun loadTaxonomy() {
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
        // Without a family nothing loads.
        val fid = currentFamilyId ?: return
        viewModelScope.launch { loadHouseholdCategoriesFor(fid) }
    }

    /**
     * Without a family nothing loads.
     */
    fun loadHouseholdCatalog() {
        val fid = currentFamilyId ?: return
        viewModelScope.launch { loadHouseholdCatalogFor(fid) }
    }

    /**
     * Sets v2Busy around the work; a failure shows a network error.
     */
    fun addHouseholdCategory(slug: String) {
        val fid = currentFamilyId ?: return
        viewModelScope.launch {
            v2Busy = true
            try {
                // The categories reload inside; the catalog reloads in its own coroutine.
                addHouseholdCategoryItem(fid, slug)
                // Only launches the catalog reload, so v2Busy clears before that reload ends.
                loadHouseholdCatalog()
            } catch (e: Exception) {
                error = t("common.network_error", e.message)
            }
            v2Busy = false
        }
    }

    /**
     * Calls the suspend overload with the family id; v2Busy stays set until it returns or throws.
     */
    fun removeHouseholdCategory(slug: String) {
        val fid = currentFamilyId ?: return
        viewModelScope.launch {
            v2Busy = true
            try {
                removeHouseholdCategory(fid, slug)
            } catch (e: Exception) {
                error = t("common.network_error", e.message)
            }
            v2Busy = false
        }
    }

    /** Flat, household-scoped category list for create/edit item pickers. */
    fun pickerCategories(): List<HouseholdCategory> = householdCategories

    /** Reorder categories locally, then persist the new order fire-and-forget. */
    fun reorderHouseholdCategories(slugs: List<String>) {
        // Categories whose slug is missing from the list are dropped: categories a, b, c with
        // slugs [b, a] give [b, a].
        val familyId = currentFamilyId ?: return
        // Categories whose slug is not in the list are dropped.
        val bySlug = householdCategories.associateBy { it.slug }
        householdCategories = slugs.mapNotNull { bySlug[it] }
        // The list and catalog show the new order before the server is told.
        remapV2()
        viewModelScope.launch { reorderHouseholdCategoriesRequest(familyId, slugs) }
    }

    /** Suggestions as the user types in add-item; needs at least 3 non-blank characters. */
    fun suggest(q: String) {
        // The trimmed text needs three characters: "ab " clears the list and sends nothing.
        if (q.trim().length < 3) { suggestions = emptyList(); return }
        viewModelScope.launch {
            val raw = try {
                ApiClient.service.v2Suggest(q = q.trim(), lang = langCode())
            } catch (_: Exception) { return@launch }
            try { suggestions = raw.suggestions ?: emptyList() } catch (_: Exception) {}
        }
    }

    /**
     * Also called after a choice is made; nothing is sent.
     */
    fun clearSuggestions() { suggestions = emptyList() }

    /** Link an existing universal item under a chosen category. */
    fun addExisting(itemId: Int, catSlug: String, onDone: () -> Unit = {}) {
        // Without a family nothing happens and onDone is never called.
        val familyId = currentFamilyId ?: return
        viewModelScope.launch { addExistingItem(familyId, itemId, catSlug, onDone) }
    }

    /** Create a new item under a category, optionally with a base64 photo. */
    fun createProduct(term: String, catSlug: String?, imageB64: String? = null, onResult: (CreateResponse) -> Unit = {}) {
        // Without a family nothing happens and onResult is never called.
        val familyId = currentFamilyId ?: return
        viewModelScope.launch {
            v2Busy = true
            try {
                // The term is trimmed; category and image are added only when given.
                val body = HashMap<String, Any?>()
                body["family_id"] = familyId
                body["term"] = term.trim()
                if (catSlug != null) body["cat_slug"] = catSlug
                if (imageB64 != null) body["image"] = imageB64
                val resp = ApiClient.service.v2Create(body = body)
                // The answer is stored before the catalog reload launches and before onResult
                // runs.
                if (resp.ok) { lastCreated = resp; loadHouseholdCatalog(); onResult(resp) }
                else error = resp.error ?: t("products.err_name_category")
            } catch (e: Exception) {
                error = t("common.network_error", e.message)
            }
            v2Busy = false
        }
    }

    /** Remove an item from the household. */
    fun removeHouseholdItem(itemId: Int) {
        // Without a family nothing is sent.
        val familyId = currentFamilyId ?: return
        viewModelScope.launch { removeHouseholdItemRequest(familyId, itemId) }
    }

    /** Submit a translation report in the background. */
    fun reportTranslation(itemId: Int?, term: String?, note: String?) {
        // A null term is sent as an empty string; the note is passed as given.
        viewModelScope.launch { reportTranslationRequest(itemId, term.orEmpty(), note) }
    }

    /** Ask the server to flush translations, then reload the household catalog. */
    fun flushTranslations() {
        viewModelScope.launch {
            // If the flush request fails, the catalog is not reloaded.
            try { ApiClient.service.v2Flush() } catch (_: Exception) { return@launch }
            try { loadHouseholdCatalog() } catch (_: Exception) {}
        }
    }
}
