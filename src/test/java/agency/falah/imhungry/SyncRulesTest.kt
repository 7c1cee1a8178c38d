/*
 * Each test seeds the shared preferences the app reads at start, or puts the session in a given
 * state, then launches and checks the backend and view model. Catalog ops are replayed in order
 * and stop at the first failure, and a dirty local selection replaces the server's. Cached user,
 * families and catalog show at once and survive refused requests, pending name and picture edits
 * are sent on refresh, and an update is offered only above the installed version code.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ApiUser
import agency.falah.imhungry.data.CatalogProduct
import agency.falah.imhungry.data.Family
import agency.falah.imhungry.data.Session
import agency.falah.imhungry.data.Updater
import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The offline rules of the app: op replay, dirty selections, caches, pending profile edits, the update check. */
class SyncRulesTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same preferences file the app writes, so values committed here are seen at launch.
     */
    private val prefs = app.getSharedPreferences("imhungry_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private fun names(route: String, who: StubBackend.Account, family: Int, list: String) =
        StubBackend.call(route, null, who.token, mapOf("family_id" to family))[list].asJsonArray.map { it.asJsonObject["name"].asString }

    /**
     * c_add gives Snacks the temporary id -5, and p_add refers to it by that id, so replay must
     * map it to the server's id. The p_edit targets a server id that doesn't exist, so replay
     * stops there. Later is never created, and both that op and the failed one stay queued.
     */
    @Test fun replayMapsTempCategoryIdsAndStopsAtFirstFailureKeepingTheRest() {
        val a = StubBackend.register()
        val (family, _) = StubBackend.createHousehold(a)
        val ops = listOf(
            CatalogOp("c_add", name = "Snacks", tempId = -5),
            CatalogOp("p_add", guid = "g1", name = "Chips", catName = "Snacks", catId = -5),
            CatalogOp("p_edit", serverId = 999_999, name = "Nobody"),
            CatalogOp("c_add", name = "Later", tempId = -6),
        )
        // The queue is stored per household as catalog_ops_ plus the family id.
        prefs.edit().putString("catalog_ops_$family", gson.toJson(CatalogOpQueue(ops))).commit()
        launch(a)
        waitUntil { vm.currentFamilyId == family }
        // Flushed directly and awaited, so the checks below see a finished replay.
        runBlocking { vm.flushCatalogOps(family) }

        assertEquals(listOf("Snacks"), names("categories", a, family, "categories"))
        val product = StubBackend.call("catalog", null, a.token, mapOf("family_id" to family))["products"].asJsonArray.single().asJsonObject
        assertEquals("Chips" to "Snacks", product["name"].asString to product["category"].asString)
        val left = gson.fromJson(prefs.getString("catalog_ops_$family", null), CatalogOpQueue::class.java).ops
        // The failed op stays at the head, followed by every op behind it.
        assertEquals(listOf("p_edit", "c_add"), left.map { it.type })
    }

    @Test fun dirtyLocalSelectionIsPushedOverTheServersOne() {
        val a = StubBackend.register()
        // The server starts with a different private selection, which the local one must replace.
        StubBackend.call("selection/set", mapOf("scope" to "private", "product_guid" to "server", "active" to true), a.token)
        prefs.edit().putStringSet("sel_private", setOf("l1", "l2")).putBoolean("sel_dirty_private", true).commit()
        launch(a)
        // The default is true, so the wait only ends once the flag is written as false.
        waitUntil { !prefs.getBoolean("sel_dirty_private", true) }
        val guids = StubBackend.call("selection", null, a.token, mapOf("scope" to "private"))["guids"].asJsonArray.map { it.asString }
        assertEquals(setOf("l1", "l2"), guids.toSet())
        assertEquals(setOf("l1", "l2"), vm.selectedPrivate)
    }

    @Test fun cachesShowAtOnceAndStayWhenTheBackendRefuses() {
        val product = CatalogProduct("g1", "Obst", "Obst", "Äpfel")
        prefs.edit().putString("user_cache", gson.toJson(ApiUser(1, "Cached", "c@example.com")))
            .putString("families_cache", gson.toJson(listOf(Family(7, "Cached home"))))
            .putString("catalog_cache_7", gson.toJson(CatalogCache(listOf(product), listOf("Obst")))).commit()
        // The app stays on the sign-in screen; the token saved next is refused by the backend.
        launch() // sign-in screen: home would load the household's v2 catalog into the same state
        Session.save("expired")
        vm.refreshUser(); vm.loadFamilies()
        // loadCatalog takes the activity, so it runs inside onActivity.
        scenario.onActivity { vm.loadCatalog(it) }
        // The cached values are checked straight after the calls, before any answer arrives.
        assertEquals("Cached" to "Cached home", vm.user?.name to vm.families.single().name)
        assertEquals(listOf("Obst" to listOf(product)), vm.productsByCategory())
        repeat(10) { Thread.sleep(100); rule.waitForIdle() } // the refusals arrive
        assertEquals("Cached" to "Cached home", vm.user?.name to vm.families.single().name)
        // After the refusals the cached values must still be in place.
        assertEquals(listOf(product), vm.catalog)
    }

    @Test fun pendingProfileEditsAreFlushedOnRefresh() {
        val a = StubBackend.register()
        val avatar = File(app.filesDir, "avatar_1.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // pending_avatar points the app at the file in avatar_path, whose three bytes must reach
        // the server.
        prefs.edit().putString("pending_name", "Renamed").putBoolean("pending_avatar", true)
            .putString("avatar_path", avatar.absolutePath).commit()
        launch(a)
        waitUntil { prefs.getString("pending_name", null) == null && !prefs.getBoolean("pending_avatar", true) }
        val user = StubBackend.me(a.token)
        assertEquals("Renamed", user["name"].asString)
        // The backend stores the picture as Base64 of the file bytes, without line breaks.
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), user["avatar"].asString)
    }

    @Test fun updateIsOfferedOnlyAboveTheInstalledVersion() {
        assertNotNull(runBlocking { Updater.check(app) })
        // Updater.check must return null once the installed version code is raised to 2.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        assertNull(runBlocking { Updater.check(app) })
    }
}
