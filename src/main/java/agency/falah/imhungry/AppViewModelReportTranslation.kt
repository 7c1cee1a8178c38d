/*
 * Sends a translation or term report on the IO dispatcher and silently drops any failure, so the
 * caller gets no success or error signal.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reporta um problema de tradução/termo. */
suspend fun AppViewModel.reportTranslationRequest(itemId: Int?, term: String, note: String?) {
    withContext(Dispatchers.IO) {
        try {
            // itemId and note are put into the map even when null.
            ApiClient.service.v2Report(body = mapOf(
                "item_id" to itemId, "term" to term, "note" to note
            ))
        } catch (_: Exception) {
        }
    }
}
