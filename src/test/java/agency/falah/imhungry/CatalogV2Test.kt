package agency.falah.imhungry

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import com.google.gson.JsonObject
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Catalog v2 (categories, add product, report, products grid), opened from home. Width
 * 320dp: at wider widths a text field inside a dialog keeps Compose from ever getting idle under
 * Robolectric (robolectric/robolectric#8460).
 */
@Config(qualifiers = "w320dp-h891dp")
class CatalogV2Test : AppTest() {
    private lateinit var a: StubBackend.Account
    private var fid = 0

    /** A fresh household holding the categories [slugs]; opens the catalog from home. */
    private fun open(vararg slugs: String) {
        a = StubBackend.register(); fid = StubBackend.createHousehold(a).first
        slugs.forEach { StubBackend.call("v2/household/categories/add", mapOf("family_id" to fid, "cat_slug" to it), a.token) }
        launch(a)
        waitUntil { vm.families.isNotEmpty() }
        rule.onNodeWithContentDescription(tr("home.products_cd")).performClick()
        waitForText(tr("cat2.my_products"))
    }

    private fun get(route: String) = StubBackend.call(route, null, a.token, mapOf("family_id" to fid, "lang" to vm.language.code))
    private fun cats() = get("v2/household/categories")["categories"].asJsonArray.map { it.asJsonObject["slug"].asString }
    private fun items(): List<JsonObject> = get("v2/household/catalog")["items"].asJsonArray.map { it.asJsonObject }
    private fun search() = rule.onNode(hasSetTextAction() and !hasAnyAncestor(isDialog()))

    @Test fun categoriesAddGroupReorderRemove() {
        open()
        rule.onNodeWithText(tr("cat2.no_categories")).assertExists()
        rule.onNodeWithText(tr("cat2.pick_category_first")).assertExists()
        rule.onNodeWithText(tr("cat2.add_category")).performClick()
        waitUntil { vm.taxonomy.size > 1 }
        val (g0, g1) = vm.taxonomy
        val field = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextInput(g1.name)
        rule.onNodeWithText(g0.children[0].name).assertDoesNotExist()
        rule.onNodeWithText(tr("cat2.whole_group")).performClick()
        waitUntil { cats() == g1.children.map { it.slug } }
        field.performTextClearance()
        rule.onNodeWithText(g0.children[0].name).performClick()
        waitUntil { cats().size == g1.children.size + 1 }
        rule.onNodeWithText(tr("cat2.done")).performClick()

        val first = cats()[0]
        waitForDescription(tr("products.drag_cd"))
        rule.onAllNodesWithContentDescription(tr("products.drag_cd"))[0].performTouchInput {
            down(center); repeat(10) { moveBy(Offset(0f, 20f)) }; up()
        }
        waitUntil { cats()[0] != first && cats() == vm.householdCategories.map { it.slug } }

        val top = cats()[0]
        rule.onAllNodesWithContentDescription(tr("cat2.remove"))[0].performClick()
        waitUntil { top !in cats() && cats().size == g1.children.size }
    }

    @Test fun suggestionAddsExistingItemAndReport() {
        open("pasta-rice")
        search().performTextInput("Ba")
        rule.waitForIdle()
        assertTrue(vm.suggestions.isEmpty())
        search().performTextInput("n")
        waitUntil { vm.suggestions.isNotEmpty() }
        val s = vm.suggestions[0]
        rule.onNodeWithText(s.name).performClick()
        waitForText(tr("cat2.added", s.name))
        assertTrue(items().any { it["item_id"].asInt == s.id && it["cat_slug"].asString == "pasta-rice" })
        rule.onNodeWithText(tr("cat2.report")).performClick()
        waitForText(tr("cat2.reported"))
        waitUntil { StubBackend.printed("REPORT").any { "\"item_id\":${s.id}," in it } }
    }

    private fun create(term: String, photo: Boolean = false) {
        search().performTextInput(term)
        rule.onNodeWithText(tr("cat2.create_new", term)).performClick()
        if (photo) {
            rule.onNodeWithText(tr("common.pick_image")).performClick()
            scenario.onActivity {
                val f = File(it.cacheDir, "pic.jpg").apply { writeBytes(ByteArray(64) { i -> i.toByte() }) }
                val sa = shadowOf(it)
                sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            }
        }
        rule.onNodeWithText(tr("common.add")).performClick()
    }

    @Test fun createNewWithPhotoQueuedTranslatedThenMergedAndReused() {
        open("fruit")
        create("Quinoa flakes", photo = true)
        waitForText(tr("cat2.queued", "Quinoa flakes"))
        val made = items().first { it["name"].asString == "Quinoa flakes" }
        assertFalse(made["image"].isJsonNull)
        // the screen asks the stub to translate the pending item
        waitUntil { items().none { it["pending"].asBoolean } }
        create("Milk")
        waitForText(tr("cat2.merged"))
        create("Milk")
        waitForText(tr("cat2.reused"))
    }

    @Test fun productsGridRemove() {
        open("dairy")
        waitUntil { vm.catalog.isNotEmpty() }
        val p = vm.catalog[0]
        val name = p.displayName(vm.language)
        waitForText(name)
        rule.onNode(hasContentDescription(tr("cat2.remove")) and hasAnyAncestor(hasText(name))).performClick()
        waitUntil { items().none { it["item_id"].asInt == p.serverId } }
        waitUntil { rule.onAllNodesWithText(name).fetchSemanticsNodes().isEmpty() }
    }
}
