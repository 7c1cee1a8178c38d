package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.CreateResponse
import agency.falah.imhungry.data.HouseholdCategory
import agency.falah.imhungry.data.Suggestion
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * UI state + repository. Loads normalised catalog into Compose state and
 * performs the operations the user triggers.
 */
class AppViewModel : ViewModel() {

    var rtl: Boolean by mutableStateOf(Prefs.defaultRtl)
    var screen: Screen by mutableStateOf(Screen.Welcome)
    var session: Session? by mutableStateOf(null)
    var catalog: List<CatalogCategory> by mutableStateOf(emptyList())
    var catLabels: Map<String, String> by mutableStateOf(emptyMap())
    var itemLabels: Map<String, String> by mutableStateOf(emptyMap())

    // v2 household catalog — flat twins of the above, remapped on every load so they
    // re-localize with the active language. Relabeled by id, never by term.
    var householdCategories: List<HouseholdCategory> by mutableStateOf(emptyList())
    var householdItems: List<HouseholdItem> by mutableStateOf(emptyList())
    var hhCatLabels: Map<String, String> by mutableStateOf(emptyMap())
    var hhItemLabels: Map<String, String> by mutableStateOf(emptyMap())

    /** Flat, household-scoped category list for create/edit item pickers. */
    fun pickerCategories(): List<HouseholdCategory> = householdCategories

    var loading: Boolean by mutableStateOf(false)
    var error: String? by mutableStateOf(null)

    // True while a v2 operation (such as create) is in flight.
    var v2Busy: Boolean by mutableStateOf(false)
        private set

    // Live add-item suggestions.
    var suggestions: List<Suggestion> by mutableStateOf(emptyList())
        private set

    var parents: List<Parent> by mutableStateOf(emptyList())
    var children: List<Child> by mutableStateOf(emptyList())
    var familyId: Int? by mutableStateOf(null)

    var t: I18n.Translation = I18n.build(Prefs.defaultRtl)

    fun s(key: String, vararg args: Any?): String = t.t(key, *args)
    fun langCode(): String = t.lang

    /** Re-localize the whole household catalog for the active language. Flat,
     * one-shot swap: each identity is relabeled by id via its ordered label chain. */
    private fun remapV2() {
        // Labels come from t.lang at call time, so this must run after t is switched to the new
        // language.
        householdCategories = householdCategories.remapHouseholdCategories(t.lang, hhCatLabels)
        householdItems = householdItems.remapHouseholdItems(t.lang, hhCatLabels, hhItemLabels)
    }

    /** Reorder categories locally, then persist the new order fire-and-forget. */
    fun reorderHouseholdCategories(slugs: List<String>) {
        // Does nothing when no family is selected; the same guard applies to the other household
        // operations.
        val familyId = currentFamilyId ?: return
        // Categories whose slug is not in the list are dropped.
        val bySlug = householdCategories.associateBy { it.slug }
        // The new order follows slugs. A slug with no matching category is skipped, and a slug
        // listed twice yields that category twice.
        householdCategories = slugs.mapNotNull { bySlug[it] }
        remapV2()
        // The local order is already applied before this request runs, and its result is not
        // awaited here.
        viewModelScope.launch { reorderHouseholdCategoriesRequest(familyId, slugs) }
    }

    /** Suggestions as the user types in add-item; needs at least 3 non-blank characters. */
    fun suggest(q: String) {
        // Queries under 3 characters after trimming clear the list instead of leaving stale
        // results; "  ab " counts as 2.
        if (q.trim().length < 3) { suggestions = emptyList(); return }
        viewModelScope.launch {
            val raw = try {
                ApiClient.service.v2Suggest(q = q.trim(), locale = langCode())
            } catch (_: Exception) { return@launch }
            // A null suggestions field becomes an empty list.
            try { suggestions = raw.suggestions ?: emptyList() } catch (_: Exception) {}
        }
    }

    fun clearSuggestions() { suggestions = emptyList() }

    /** Link an existing universal item under a chosen category. */
    fun addExisting(itemId: Int, catSlug: String, onDone: () -> Unit = {}) {
        val familyId = currentFamilyId ?: return
        viewModelScope.launch { addExistingRequest(familyId, itemId, catSlug, this@AppViewModel, onDone) }
    }

    /** Create a new item under a category, optionally with a base64 photo. */
    fun createProduct(term: String, catSlug: String?, imageB64: String? = null, onResult: (CreateResponse) -> Unit = {}) {
        val familyId = currentFamilyId ?: return
        viewModelScope.launch {
            v2Busy = true
            try {
                val body = HashMap<String, Any?>()
                body["family_id"] = familyId
                body["term"] = term.trim()
                // A null slug is left out of the body, not sent as null.
                if (catSlug != null) body["cat_slug"] = catSlug
                if (imageB64 != null) body["image"] = imageB64
                val resp = ApiClient.service.v2Create(body = body)
                // onResult runs only when the server reports ok, and only after the catalog reload
                // call.
                if (resp.ok) { loadHouseholdCatalog(); onResult(resp) }
                else error = resp.error ?: s("products.err_name_category")
            } catch (e: Exception) {
                error = s("common.network_error", e.message)
            }
            // Both exception paths are caught above, so the busy flag is cleared after success and
            // after failure.
            v2Busy = false
        }
    }

    /** Remove an item from the household. */
    fun removeHouseholdItem(itemId: Int) {
        val familyId = currentFamilyId ?: return
        viewModelScope.launch { removeHouseholdItemRequest(familyId, itemId, this@AppViewModel) }
    }

    /** Submit a translation report in the background. */
    fun reportTranslation(itemId: Int?, term: String?, note: String?) {
        viewModelScope.launch { reportTranslationRequest(itemId, term, note) }
    }

    /** Ask the server to flush translations, then reload the household catalog. */
    fun flushTranslations() {
        viewModelScope.launch {
            // A failed flush skips the reload.
            try { ApiClient.service.v2Flush() } catch (_: Exception) { return@launch }
            try { loadHouseholdCatalog() } catch (_: Exception) {}
        }
    }

}
