package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.ApiUser
import agency.falah.imhungry.data.CatalogProduct
import agency.falah.imhungry.data.Family
import agency.falah.imhungry.data.Session
import agency.falah.imhungry.data.UpdateInfo
import agency.falah.imhungry.data.Updater
import agency.falah.imhungry.ui.i18n.AppLang
import agency.falah.imhungry.ui.i18n.I18n

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val gson = Gson()

    private fun resolveLanguage(): AppLang {
        val saved = Session.getString("preferred_language")
        return if (saved.isNullOrEmpty() || saved == "system") AppLang.system()
        else AppLang.fromCode(saved)
    }

    /**
     * Empty or "system" resolves to the device locale; any other stored code goes through
     * AppLang.fromCode.
     */
    var language: AppLang by mutableStateOf(resolveLanguage())
        private set
    /**
     * Read from the stored preference rather than `language`, because a resolved AppLang cannot
     * tell "system" apart from an explicit code that matches it.
     */
    val followingSystem: Boolean
        get() {
            val saved = Session.getString("preferred_language")
            return saved.isNullOrEmpty() || saved == "system"
        }

    fun changeLanguage(code: String) {
        // The raw code, including "system", is stored so each launch resolves it again instead of
        // freezing the locale it resolved to now.
        Session.putString("preferred_language", code)
        language = if (code == "system") AppLang.system() else AppLang.fromCode(code)
    }

    private fun t(key: String, vararg args: Any?): String = I18n.format(key, language, *args)

    var user: ApiUser? by mutableStateOf(null)
        private set
    var autoUpdate: Boolean by mutableStateOf(Session.getBool("auto_update", true))
        private set
    fun changeAutoUpdate(enabled: Boolean) {
        autoUpdate = enabled
        Session.putBool("auto_update", enabled)
    }
    var families: List<Family> by mutableStateOf(emptyList())
        private set
    var catalog: List<CatalogProduct> by mutableStateOf(emptyList())
        private set
    var categoryOrder: List<String> by mutableStateOf(emptyList())
        private set
    var selectedPrivate: Set<String> by mutableStateOf(emptySet())
        private set
    var selectedFamily: Set<String> by mutableStateOf(emptySet())
        private set
    var loading: Boolean by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
    fun clearError() { error = null }
    var avatarPath: String? by mutableStateOf(Session.avatarPath())
        private set
    var info: String? by mutableStateOf(null)
    fun clearInfo() { info = null }
    var updateInfo: UpdateInfo? by mutableStateOf(null)
        private set
    /**
     * Clearing updateFile here also makes installUpdate do nothing until a new download finishes.
     */
    fun dismissUpdate() { updateInfo = null; updateFile = null }

    private var updateChecked = false
    var updateFile: File? by mutableStateOf(null)
        private set
    var updateDownloading: Boolean by mutableStateOf(false)
        private set
    var updateProgress: Float by mutableStateOf(0f)
        private set
    private var appCtx: Context? = null      // contexto de la app
    private var flushingOps = false          // guard de drenado de cola

    // datos v2
    private var bundled: List<CatalogProduct> = emptyList()
    private var bundledByGuid: Map<String, CatalogProduct> = emptyMap()
    private var categoryNameToId: Map<String, Int> = emptyMap()
    private var taxonomy by mutableStateOf<List<CatCategory>>(emptyList())
    private var householdCategories by mutableStateOf<List<HCategory>>(emptyList())
    private var householdItems by mutableStateOf<List<HItem>>(emptyList())
    private var suggestions by mutableStateOf<List<HItem>>(emptyList())
    private var v2Busy by mutableStateOf(false)

    /**
     * The first family counts as the current one; null while families is empty.
     */
    val currentFamilyId: Int? get() = families.firstOrNull()?.id

    // Solo se comprueba una vez por sesión salvo que se fuerce
    fun checkForUpdate(context: Context, force: Boolean = false) {
        if (updateChecked && !force) return
        // Set before the check runs, so a check that returns nothing is not retried this session
        // unless forced.
        updateChecked = true
        viewModelScope.launch {
            updateInfo = Updater.check(context)
        }
    }

    fun downloadUpdate(context: Context) {
        val info = updateInfo ?: return
        if (updateDownloading) return
        viewModelScope.launch {
            updateDownloading = true
            updateProgress = 0f
            // un progreso negativo significa tamaño desconocido
            val file = Updater.download(context, info) { progress ->
                if (progress >= 0f) updateProgress = progress
            }
            updateDownloading = false
            updateFile = file
        }
    }

    fun installUpdate(context: Context) {
        val file = updateFile ?: return
        // Without install permission the user is sent to settings; updateFile is kept so a later
        // call can install once permission is granted.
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
        // Rejected before launching, so blank input never reaches the network.
        if (name.isBlank() || email.isBlank() || password.isBlank()) {
            error = t("vm.err_fill_all_fields")
            return
        }
        viewModelScope.launch {
            loading = true
            error = null
            try {
                val body = HashMap<String, String>()
                body["name"] = name
                body["email"] = email
                body["password"] = password
                // Falls back to the avatar stored in Session; the field is left out when neither
                // exists.
                val avatar = avatarB64 ?: Session.avatarBase64()
                if (avatar != null) body["avatar"] = avatar
                val res = ApiClient.service.register(body = body)
                val token = res.token
                // A response with ok but no token counts as a failure.
                if (res.ok && token != null) {
                    Session.save(token)
                    user = res.user
                    cacheUser()
                    loadFamilies()
                    onSuccess()
                } else {
                    error = res.error ?: t("vm.err_register_failed")
                }
            } catch (e: Exception) {
                // Any thrown exception, including server errors raised by the service call, is
                // shown as a network error with its message, which may be null.
                error = t("common.network_error", e.message)
            }
            // Reached on every path because the catch absorbs the exception.
            loading = false
        }
    }

    fun login(email: String, password: String, onSuccess: () -> Unit) {
        if (email.isBlank() || password.isBlank()) {
            error = t("vm.err_enter_email_password")
            return
        }
        viewModelScope.launch {
            loading = true
            error = null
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
        viewModelScope.launch {
            // Session is cleared before the in-memory user and families are reset.
            Session.clear()
            user = null
            families = emptyList()
            onDone()
        }
    }

}
