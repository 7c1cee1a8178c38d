/*
 * Drives the product and category screens through a minimal NavHost inside the launched activity,
 * using drags, dialogs and a faked image pick. Each change is checked on the stub backend, and
 * restart() then reloads everything without the local catalog cache to prove it persisted. acc and
 * fid live for one test instance: start() registers only on its first call, so every restart signs
 * in as the same account and household. await() idles the main looper because the view model
 * delivers its network results there.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.Catalog
import agency.falah.imhungry.data.Session
import agency.falah.imhungry.ui.i18n.I18n
import agency.falah.imhungry.ui.i18n.LocalAppLang
import agency.falah.imhungry.ui.theme.ImHungryTheme
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class ProductsTest : AppTest() {
    private lateinit var acc: StubBackend.Account
    /**
     * Stays 0 when the test runs without a household.
     */
    private var fid = 0

    /** Signs in (with a household), then shows the app's "products" and "productForm" routes. */
    private fun start(household: Boolean = true) {
        // Only the first call registers, so a restart reuses the same account and household.
        if (!::acc.isInitialized) { acc = StubBackend.register(); if (household) fid = StubBackend.createHousehold(acc).first }
        launch()   // signed out: Home would load the v2 catalog into the same view model fields
        // The token is saved after launch, so the app opens signed out but the view model's later
        // calls carry it.
        Session.save(acc.token)
        val v = vm
        // Families are loaded first because the catalog calls need a household.
        if (household) { v.loadFamilies(); await { v.families.isNotEmpty() } }
        // Replaces the activity content with just the products route and the product form route;
        // guid and cat are optional and default to null.
        scenario.onActivity { a ->
            a.setContent { ImHungryTheme { CompositionLocalProvider(LocalAppLang provides v.language) {
                val nav = rememberNavController()
                NavHost(nav, "products") {
                    composable("products") { ProductsComposable(v, nav)(this, it) }
                    composable("productForm?guid={guid}&cat={cat}", listOf("guid", "cat").map { n ->
                        navArgument(n) { type = NavType.StringType; nullable = true; defaultValue = null } }) { AddEditProductComposable(v, nav)(this, it) }
                }
            } } }
        }
        // Waits until every product has a server id, so the backend order the tests compare
        // against is complete.
        if (household) await { v.catalog.isNotEmpty() && v.catalog.all { it.serverId != null } }
    }

    /** Closes the app and starts it again without the local catalog cache, so all comes from the backend. */
    private fun restart() {
        await { !vm.hasPendingCatalogOps(fid) } // closing mid-flush would send the last op again
        // The cache key is read before close; removing the cache and the token, then calling
        // start(), forces a fresh load from the backend.
        val key = vm.catalogCacheKey(fid); scenario.close(); Session.putString(key, null); Session.save(null); start()
    }

    /** Waits for [c] while the main looper runs (the view model's network results resume there). */
    private fun await(c: () -> Boolean) = waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); c() }

    /**
     * Reads the family's list under key from a GET route, in backend order.
     */
    private fun get(route: String, key: String) = StubBackend.call(route, null, acc.token, mapOf("family_id" to fid))[key].asJsonArray.map { it.asJsonObject }
    private fun names(cat: String? = null) = get("catalog", "products").filter { cat == null || it["category"].asString == cat }.map { it["name"].asString }
    private fun cats() = get("categories", "categories").map { it["name"].asString }
    private fun click(key: String) = rule.onNodeWithText(tr(key)).performClick()
    /**
     * i picks among repeated per-row icons, counted in screen order.
     */
    private fun clickCd(key: String, i: Int = 0) = rule.onAllNodesWithContentDescription(tr(key))[i].performClick()

    /** Sets a field's text directly: focusing a field in a dialog keeps Robolectric busy. */
    private fun setText(s: String) = rule.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(s)) }

    /** Drags the [i]th drag handle by ([dx], [dy]) dp. */
    private fun drag(i: Int, dx: Float, dy: Float) {
        val node = rule.onAllNodesWithContentDescription(tr("products.drag_cd"))[i]
        node.performTouchInput { down(center) }
        repeat(12) { node.performTouchInput { moveBy(Offset(dx.dp.toPx() / 12, dy.dp.toPx() / 12)) }; rule.mainClock.advanceTimeBy(50) }
        node.performTouchInput { up() }
    }

    @Test fun productsTabDragApplyAndDeleteReachBackendAndSurviveRestart() {
        start()
        val bakery = names("Bäckerei")
        // The expected backend order is the reversed list, which a one-cell move only gives when
        // the category has two products.
        drag(0, 128f, 0f)   // first product one cell to the right
        click("common.save")
        await { names("Bäckerei") == bakery.reversed() }
        restart()
        // After restart the order comes from the backend, because the cache was removed.
        assertEquals(bakery.reversed(), vm.catalog.filter { it.category_de == "Bäckerei" }.map { it.name_de })
        // The first delete icon now belongs to bakery[1], so bakery[0] is what remains.
        clickCd("common.delete")
        rule.onNodeWithText(tr("products.delete_confirm_title")).assertExists()
        click("common.delete")
        await { names("Bäckerei") == bakery.take(1) }
        restart()
        assert(vm.catalog.none { it.name_de == bakery[1] })
    }

    // Robolectric loops on a text field in a dialog when the window is wider than 320dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h891dp")
    @Test fun categoriesTabAddRenameDragDeleteReachBackendAndSurviveRestart() {
        start()
        val before = cats()
        val tab = { click("products.tab_categories") }
        tab(); click("products.new_category_button")
        setText("Snacks"); click("common.add")
        await { cats() == before + "Snacks" }
        restart(); tab()
        // The new category is appended last, so its rename icon is at index before.size.
        clickCd("common.rename", before.size)
        setText("Nibbles"); click("common.rename")
        await { cats() == before + "Nibbles" }
        restart(); tab()
        // Moving the first category one row down swaps the first two.
        drag(0, 0f, 64f)   // first category one row down
        val reordered = listOf(before[1], before[0]) + before.drop(2) + "Nibbles"
        await { cats() == reordered }
        restart(); tab()
        assertEquals(reordered, vm.categoryOrder)
        // Deletes reordered[0], which is before[1]; the wait also checks that its products are
        // gone from the backend.
        clickCd("common.delete")
        rule.onNodeWithText(tr("products.delete_cat_title")).assertExists()
        click("common.delete")
        await { cats() == reordered.drop(1) && names(before[1]).isEmpty() }
        restart()
        assertEquals(reordered.drop(1), vm.categoryOrder)
    }

    /**
     * Covers both form paths. A save without name and category is rejected; a new product with a
     * category chip and picked picture reaches the backend. Editing the first product rejects an
     * empty name without queuing anything, and a valid new name replaces the old one everywhere.
     */
    @Test fun productFormAddsWithChipAndPictureAndEditsOnlyValidInput() {
        start()
        clickCd("products.add_product_cd")
        click("common.save")
        rule.onNodeWithText(tr("products.err_name_category")).assertExists()
        setText("Bagels")
        // The chip shows the category name translated to the app language.
        rule.onNodeWithText(I18n.category("Gemüse", vm.language)).performClick()
        click("common.pick_image")
        // Feeds an 8×8 PNG through a registered content URI as the result of the picker intent the
        // pick_image button started.
        scenario.onActivity { a ->
            val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val uri = Uri.parse("content://test/pic.png")
            shadowOf(a.contentResolver).registerInputStream(uri, bytes.inputStream())
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        click("common.save")
        await { "Bagels" in names("Gemüse") }
        restart()
        assertNotNull(vm.catalog.single { it.name_de == "Bagels" && it.category_de == "Gemüse" }.customImagePath)
        val first = vm.catalog.first()
        // The first edit icon is expected to belong to vm.catalog.first().
        clickCd("common.edit")
        rule.onNodeWithText(tr("products.edit_title")).assertExists()
        setText(""); click("common.save")
        rule.onNodeWithText(tr("products.err_name_category")).assertExists()
        // The rejected save must not leave a catalog op to send.
        assertFalse(vm.hasPendingCatalogOps(fid))
        setText("Sourdough"); click("common.save")
        await { names(first.category_de).first() == "Sourdough" && first.name_de !in names() }
        restart()
        assertEquals("Sourdough", vm.catalog.first().name_de)
    }

    /**
     * With no household, the screen falls back to the catalog bundled in the app's assets, shown
     * by its first product and category label.
     */
    @Test fun withoutHouseholdTheBundledCatalogShows() {
        start(household = false)
        val bundled = Catalog.load(ApplicationProvider.getApplicationContext()).first()
        waitForText(bundled.displayName(vm.language))
        waitForText(I18n.category(bundled.category_de, vm.language))
    }
}
