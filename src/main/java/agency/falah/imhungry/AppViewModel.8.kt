package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.Family
import agency.falah.imhungry.data.Session
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    private val gson = Gson()

    /** Live sync: keep this phone current with changes made elsewhere without a manual
     *  refresh. A single lightweight selection-version poll every few seconds; when the
     *  version moves the selection is reloaded. */
    suspend fun liveSyncLoop(scope: String?, familyId: Int?) {
        var lastV = -1L  // -1 = never read yet
        while (true) {
            try {
                flushSelectionIfDirty(scope) // never let the poll clobber an unsent local toggle
                flushProfileIfPending() // retry a profile save that has not reached the server yet
                // Retry any catalog edit that has not reached the server yet.
                currentFamilyId?.let { fam -> if (hasPendingCatalogOps(fam)) flushCatalogOps(fam) }
                val r = ApiClient.service.syncVersion(scopeOverride = scope, familyId = familyId)
                // Only adopt the server's state when it has actually changed AND there is
                // no unsent local toggle pending (never clobber a toggle the user just made).
                // If dirty, lastV stays stale so the change is adopted on a later poll.
                if (r.ok && r.version != lastV && !isSelDirty(scope)) {
                    lastV = r.version
                    loadSelection(scope)
                }
            } catch (_: Exception) {
                // offline or transient — ignore, keep polling
            }
            // The delay sits outside the try, so a failed poll still waits 4 s before retrying.
            // Cancelling the calling coroutine ends the loop here.
            delay(4000)
        }
    }

    fun clearSelection(scope: String) {
        val k = selKey(scope)
        // Memory and the stored copy are cleared first, so the UI shows empty even if the upload
        // below fails. Upload errors are ignored here.
        if (scope == "private") setSelectedPrivate(emptySet()) else setSelectedFamily(emptySet())
        Session.saveSelection(k, emptySet())
        viewModelScope.launch {
            try { flushSelectionIfDirty(scope) } catch (_: Exception) {}
        }
    }

    // ---------- families ----------
    fun loadFamilies() {
        // Show cached families instantly so nothing flashes empty, then refresh in the
        // background. The cache is only replaced on a successful fetch.
        if (families.isEmpty()) loadCachedFamilies()
        viewModelScope.launch {
            try {
                val r = ApiClient.service.families()
                if (r.ok) {
                    setFamilies(r.families ?: emptyList())
                    cacheFamilies()
                }
            } catch (_: Exception) {}
        }
    }
    private fun cacheFamilies() {
        // A failed cache write only costs the instant display on the next start.
        try { Session.putString("families_cache", gson.toJson(families)) } catch (_: Throwable) {}
    }
    private fun loadCachedFamilies() {
        try {
            Session.getString("families_cache")?.let {
                // Parsed as an array because a generic List type would be erased at runtime.
                // Unreadable JSON is dropped and leaves the current list unchanged.
                gson.fromJson(it, Array<Family>::class.java)?.let { arr -> setFamilies(arr.toList()) }
            }
        } catch (_: Throwable) {}
    }

    fun createFamily(name: String, onDone: () -> Unit) {
        // A blank name sets an error and sends no request.
        if (name.isBlank()) { setError(s("vm.err_enter_family_name")); return }
        viewModelScope.launch {
            setLoading(true); setError(null)
            try {
                val r = ApiClient.service.createFamily(body = mapOf("name" to name))
                // onDone runs only on success. The loading flag is cleared on every path,
                // including network errors.
                if (r.ok) { loadFamilies(); onDone() } else setError(r.error)
            } catch (e: Exception) { setError(s("common.network_error", e.message)) }
            setLoading(false)
        }
    }

    fun joinFamily(code: String, onDone: () -> Unit) {
        if (code.isBlank()) { setError(s("vm.err_enter_invite_code")); return }
        viewModelScope.launch {
            setLoading(true); setError(null)
            try {
                // Only the invite code is trimmed. Family names are sent exactly as typed.
                val r = ApiClient.service.joinFamily(body = mapOf("invite_code" to code.trim()))
                if (r.ok) { loadFamilies(); onDone() } else setError(r.error)
            } catch (e: Exception) { setError(s("common.network_error", e.message)) }
            setLoading(false)
        }
    }

    /**
     * Searches only the list already loaded, so this returns null until families arrive or if the
     * id is absent.
     */
    fun familyById(id: Int): Family? = families.find { it.id == id }

    fun renameFamily(id: Int, name: String, onDone: () -> Unit) {
        if (name.isBlank()) { setError(s("common.enter_name")); return }
        viewModelScope.launch {
            setLoading(true); setError(null)
            try {
                val r = ApiClient.service.renameFamily(body = mapOf("family_id" to id, "name" to name))
                if (r.ok) { loadFamilies(); onDone() } else setError(r.error ?: s("vm.err_rename_failed"))
            } catch (e: Exception) { setError(s("common.network_error", e.message)) }
            setLoading(false)
        }
    }

}
