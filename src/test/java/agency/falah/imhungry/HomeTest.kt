/*
 * Checks the home screen against the stub backend with two members of one household. Selections
 * made in the app must reach the server under the right scope, and changes another member makes on
 * the server must reach the view model. The selected filter must page through the selection, and
 * the update banner must download the package and then install it or ask for permission. Results
 * are read back through StubBackend, often as Ben, so a check only passes if the data went through
 * the backend.
 */
package agency.falah.imhungry

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * JUnit makes a new instance for each test, so every test gets fresh accounts and a fresh
 * household from the initializers and init block.
 */
class HomeTest : AppTest() {
    private val a = StubBackend.register("Ann")
    private val b = StubBackend.register("Ben")
    private val family: Int

    /**
     * Ann owns the household and Ben joins it with its invite code. The tests then take the first
     * two catalog products, so the catalog must hold at least two.
     */
    init {
        val (id, code) = StubBackend.createHousehold(a)
        family = id
        StubBackend.call("families/join", mapOf("invite_code" to code), b.token)
        StubBackend.call("v2/household/categories/add", mapOf("family_id" to id, "cat_slug" to "dairy"), a.token)
    }

    /** Name → guid of the household's products, as the app names them. */
    private fun products(): Map<String, String> =
        StubBackend.call("v2/household/catalog", null, a.token, mapOf("family_id" to family, "lang" to "en"))["items"].asJsonArray
            .associate { it.asJsonObject["name"].asString to "v2_" + it.asJsonObject["item_id"].asInt }

    private fun selection(who: StubBackend.Account, scope: String): Set<String> =
        StubBackend.call("selection", null, who.token, mapOf("scope" to scope, "family_id" to family))["guids"].asJsonArray
            .map { it.asString }.toSet()

    /**
     * Uses the first match because a name can sit on more than one node, where onNodeWithText
     * would fail.
     */
    private fun tap(name: String) = rule.onAllNodesWithText(name)[0].performClick()

    @Test fun householdSelectionIsSharedAndPrivateStaysPrivate() {
        val (first, second) = products().entries.take(2).toList()
        launch(a)
        waitForText(first.key)
        rule.onNodeWithText(tr("home.scope_household")).performClick()
        tap(first.key)
        // Reading as Ben shows that the household selection is shared.
        waitUntil { first.value in selection(b, "family") }

        StubBackend.call("selection/set", mapOf("scope" to "family", "family_id" to family, "product_guid" to second.value, "active" to true), b.token)
        // Runs the main clock on so the app loads again and sees Ben's change made on the server.
        rule.mainClock.advanceTimeBy(4_100)
        waitUntil { second.value in vm.selectedFamily }

        rule.onNodeWithText(tr("home.scope_private")).performClick()
        tap(second.key)
        // The first product was picked in household scope, so private scope holds only the second.
        waitUntil { selection(a, "private") == setOf(second.value) }
        assertEquals(emptySet<String>(), selection(b, "private"))
        assertEquals(setOf(first.value, second.value), selection(a, "family"))
    }

    @Test fun selectedFilterStepsThroughSelectionAndClearEmptiesItForAll() {
        val names = products().keys.take(2)
        launch(a)
        waitForText(names[0])
        rule.onNodeWithText(tr("home.scope_household")).performClick()
        names.forEach { tap(it) }
        waitUntil { selection(b, "family").size == 2 }
        // A load started before the taps may answer after them; the next poll brings both.
        waitUntil { rule.mainClock.advanceTimeBy(4_100); vm.selectedFamily.size == 2 }
        rule.onNodeWithText(tr("home.filter_selected")).performClick()
        // The position text is filled with the name, its 1-based index and the total: first name,
        // 1, 2.
        rule.onNodeWithText(tr("home.selection_position", names[0], 1, 2)).assertExists()
        rule.onNodeWithContentDescription(tr("common.next_cd")).performClick()
        rule.onNodeWithText(tr("home.selection_position", names[1], 2, 2)).assertExists()

        rule.onNodeWithText(tr("home.clear_selection")).performClick()
        waitUntil { selection(b, "family").isEmpty() }
        assertTrue(vm.selectedFamily.isEmpty())
    }

    @Test fun updateBannerDownloadsThenInstallsOrAsksForPermission() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Committed synchronously before launch, so the app starts with automatic updates off and
        // waits for the download button.
        app.getSharedPreferences("imhungry_prefs", Context.MODE_PRIVATE).edit().putBoolean("auto_update", false).commit()
        launch(a)
        waitForText(tr("update.available"))
        rule.onNodeWithText(tr("update.download")).performClick()
        waitForText(tr("update.ready", vm.updateInfo!!.versionName))
        assertTrue(vm.updateFile!!.length() > 0)

        rule.onNodeWithText(tr("update.install")).performClick()
        // nextStartedActivity takes the intent off the queue, so the read after the second tap
        // sees only that tap's intent.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app as android.app.Application).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText(tr("update.install")).performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
    }
}
