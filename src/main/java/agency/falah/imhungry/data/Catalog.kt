/*
 * Reads the bundled product catalog JSON from the app assets with Gson and turns any failure into
 * an empty list.
 */
package agency.falah.imhungry.data

import android.content.Context
import com.google.gson.Gson
import java.io.InputStreamReader

object Catalog {
    fun load(context: Context): List<CatalogProduct> {
        return try {
            context.assets.open("catalog/catalog.json").use { input ->
                InputStreamReader(input, Charsets.UTF_8).use { reader ->
                    Gson().fromJson(reader, Array<CatalogProduct>::class.java)?.toList() ?: emptyList()
                }
            }
        } catch (e: Exception) {
            // A missing asset or malformed JSON ends up here instead of reaching the caller.
            emptyList()
        }
    }
}
