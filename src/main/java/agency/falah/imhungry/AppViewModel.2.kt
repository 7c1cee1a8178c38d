package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.ApiUser
import agency.falah.imhungry.data.Session
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    private val gson = Gson()

    // ========== AUTH CACHE (offline resilience) ==========
    internal fun cacheUser(){ runCatching { user?.let { Session.putString("user_cache", gson.toJson(it)) } } }
    /**
     * A missing or unparsable cache leaves user unchanged.
     */
    private fun loadCachedUser(){ runCatching { Session.getString("user_cache")?.let { user = gson.fromJson(it, ApiUser::class.java) } } }
    private fun hasPendingProfile() = Session.getString("pending_name") != null || Session.getBool("pending_avatar", false)

    // Try pushing queued name/avatar to the backend.
    // If anything fails (offline etc.) we leave flags set and simply retry next time.
    private suspend fun flushProfileIfPending(){
        // pending_name is cleared only when the server answers ok. A non-ok reply leaves it queued
        // and moves on to the avatar, while a thrown call returns at once so both flags stay set
        // for the next refresh.
        Session.getString("pending_name")?.let { n ->
            try { ApiClient.service.updateProfile(body = mapOf("name" to n))
                .also { if (it.ok) { Session.putString("pending_name", null); user = it.user ?: user?.copy(name = n); cacheUser() } } }
            catch (_: Exception) { return }
        }
        if (Session.getBool("pending_avatar", false)) {
            val data = Session.avatarBase64()
            if (data != null) {
                try { ApiClient.service.updateProfile(body = mapOf("avatar" to data)) }
                catch (_: Exception) { return }
            }
            // Also cleared when no avatar data is stored, since there is nothing to send. A thrown
            // upload returns before this line, so the flag survives.
            Session.putBool("pending_avatar", false)
        }
    }

    fun refreshUser() {
        // Seed from cache immediately so the UI never blanks on a flaky connection.
        if (user == null) loadCachedUser()
        // Without a token only the cached user is shown, and queued edits stay queued.
        if (Session.token == null) return
        viewModelScope.launch {
            flushProfileIfPending()   // sync any name/avatar saved while offline
            if (hasPendingProfile()) return@launch   // don't clobber queued edits with stale /me
            try {
                val r = ApiClient.service.me()
                if (r.ok) { user = r.user; cacheUser() }
            } catch (_: Exception) { /* offline — keep cached user, no error */ }
        }
    }

    fun setAvatar(raw: ByteArray) {
        val f = Session.saveAvatarFromBytes(raw)
        avatarPath = Session.avatarPath()
        // When saving yields null, nothing is uploaded and no retry is queued, though avatarPath
        // is still refreshed.
        if (f != null) viewModelScope.launch {
            try { ApiClient.service.updateProfile(body = mapOf("avatar" to f)) }
            catch (_: Exception) { Session.putBool("pending_avatar", true) }
        }
    }

    fun updateName(name: String, onDone: () -> Unit) {
        val n = name.trim(); if (n.isBlank()) { error = s("common.enter_name"); return }
        // Optimistic: update UI + cache instantly; sync to backend in background (queue if offline)
        user = user?.copy(name = n); cacheUser(); onDone()
        viewModelScope.launch {
            try { ApiClient.service.updateProfile(body = mapOf("name" to n)); error = null }
            catch (_: Exception) { Session.putString("pending_name", n); error = s("vm.err_name_offline") }
        }
    }

    fun changeEmail(newEmail: String, password: String, onDone: () -> Unit) {
        val e = newEmail.trim().lowercase()
        if (e.isBlank() || password.isBlank()) { error = s("vm.err_enter_email_password"); return }
        viewModelScope.launch {
            loading = true; error = null
            try {
                val r = ApiClient.service.changeEmail(body = mapOf("new_email" to e, "password" to password))
                // If the reply carries no user, the local copy takes the normalized email.
                if (r.ok) { user = r.user ?: user?.copy(email = e); info = s("vm.info_verify_sent", e); onDone() }
                else error = r.error ?: s("vm.err_email_change_failed")
            } catch (ex: Exception) { error = s("common.network_error", ex.message) }
            loading = false
        }
    }

    fun changePassword(oldPassword: String, newPassword: String, onDone: () -> Unit) {
        if (oldPassword.isBlank() || newPassword.isBlank()) { error = s("vm.err_enter_both_passwords"); return }
        // This counts characters, so "abcdef" passes and "abcde" is rejected.
        if (newPassword.length < 6) { error = s("vm.err_password_min6"); return }
        viewModelScope.launch {
            loading = true; error = null
            try {
                val r = ApiClient.service.changePassword(body = mapOf("old_password" to oldPassword, "new_password" to newPassword))
                if (r.ok) { info = s("vm.info_password_changed"); onDone() }
                else error = r.error ?: s("vm.err_password_change_failed")
            } catch (ex: Exception) { error = s("common.network_error", ex.message) }
            loading = false
        }
    }

    fun forgotPassword(email: String, onDone: () -> Unit) {
        val e = email.trim().lowercase(); if (e.isBlank()) { error = s("vm.err_enter_email"); return }
        viewModelScope.launch {
            loading = true; error = null
            try {
                // The response is not checked; the same notice is shown either way
                ApiClient.service.forgotPassword(body = mapOf("email" to e))
                info = s("vm.info_reset_sent")
                onDone()
            } catch (ex: Exception) { error = s("common.network_error", ex.message) }
            loading = false
        }
    }

}
