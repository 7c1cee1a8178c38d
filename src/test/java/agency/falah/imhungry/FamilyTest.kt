package agency.falah.imhungry

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FamilyTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun families(a: StubBackend.Account) = StubBackend.call("families", null, a.token)["families"].asJsonArray.map { it.asJsonObject }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
    private fun clickLast(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    /** Starts home as [a] (in a household) and opens the household's detail. */
    private fun openDetail(a: StubBackend.Account) {
        launch(a)
        waitUntil { vm.families.isNotEmpty() }
        rule.onNodeWithContentDescription(tr("home.household_cd")).performClick()
        waitForText(tr("family.invite_via_qr"))
    }

    @Test fun createsHouseholdFromEmptyList() {
        val a = StubBackend.register()
        launch(a)
        waitForDescription(tr("home.household_cd"))
        rule.onNodeWithContentDescription(tr("home.household_cd")).performClick()
        waitForText(tr("family.empty_title"))
        click(tr("family.create"))
        waitForText(tr("family.name_label"))
        clickLast(tr("family.create"))
        waitForText(tr("vm.err_enter_family_name"))
        rule.onNode(hasSetTextAction()).performTextInput("Nest")
        clickLast(tr("family.create"))
        waitForText(tr("family.members_one", 1))
        rule.onNodeWithText("Nest").assertExists()
        assertEquals("Nest", families(a).single()["name"].asString)
    }

    @Test fun joinsWithCodeSeesMembersAndLeavesAfterConfirm() {
        val owner = StubBackend.register("Olga")
        val (fid, code) = StubBackend.createHousehold(owner, "Nest")
        val me = StubBackend.register("Max")
        launch(me)
        waitForText(tr("family.join_with_code"))
        click(tr("family.join_with_code"))
        waitForText(tr("family.join_title"))
        rule.onNode(hasSetTextAction()).performTextInput("WRONG1")
        click(tr("family.join_button"))
        waitUntil { vm.error != null }
        rule.onNodeWithText(vm.error!!).assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement(" $code ")
        click(tr("family.join_button"))
        waitUntil { vm.families.isNotEmpty() }
        assertEquals(fid, families(me).single()["id"].asInt)

        rule.onNodeWithContentDescription(tr("home.household_cd")).performClick()
        waitForText("Max" + tr("family.you_suffix"))
        rule.onNodeWithText(tr("family.owner_badge")).assertExists()
        rule.onNodeWithText(tr("family.delete")).assertDoesNotExist()
        click(tr("family.leave"))
        click(tr("common.cancel"))
        assertEquals(1, families(me).size)
        click(tr("family.leave"))
        waitForText(tr("family.leave_confirm_title"))
        click(tr("family.leave_confirm_btn"))
        waitUntil { families(me).isEmpty() }
        waitForText(tr("family.join_with_code"))
    }

    @Test fun ownerCopiesCodeRenamesAndDeletesAfterConfirm() {
        val owner = StubBackend.register("Olga")
        val (_, code) = StubBackend.createHousehold(owner, "Nest")
        openDetail(owner)
        waitForText("Olga" + tr("family.you_suffix"))
        rule.onNodeWithContentDescription(tr("common.copy")).performClick()
        assertEquals(code, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        val toggle = rule.onAllNodes(hasClickAction() and !hasSetTextAction())[1] // edit / save beside the name
        toggle.performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Den")
        toggle.performClick()
        waitUntil { families(owner).single()["name"].asString == "Den" }
        waitForText("Den")

        click(tr("family.delete"))
        waitForText(tr("family.delete_confirm_title"))
        clickLast(tr("family.delete"))
        waitUntil { families(owner).isEmpty() }
        waitForText(tr("family.join_with_code"))
    }

    @Test fun inviteScreenShowsCodeAsQrAndShares() {
        val owner = StubBackend.register()
        val (_, code) = StubBackend.createHousehold(owner, "Nest")
        openDetail(owner)
        click(tr("family.invite_via_qr"))
        waitForDescription(tr("qr.code_cd"))
        // The bitmap the Image draws, taken from its painter modifier.
        val paint = rule.onNodeWithContentDescription(tr("qr.code_cd")).fetchSemanticsNode().layoutInfo
            .getModifierInfo().map { it.modifier }.first { it.javaClass.simpleName == "PainterElement" }
        val bitmap = (paint.field("painter").field("image") as ImageBitmap).asAndroidBitmap()
        val px = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, px)
        assertEquals(code, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        click(tr("qr.share"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertEquals(tr("qr.share_text", "Nest", code), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun scannerOpensAfterCameraPermissionAndGoesBack() {
        launch(StubBackend.register())
        waitForText(tr("family.join_with_code"))
        click(tr("family.join_with_code"))
        MlKitContext.initializeIfNeeded(app)
        click(tr("family.scan_qr"))
        waitForText(tr("qr.camera_needed_title"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(tr("qr.allow_camera"))
        waitForText(tr("qr.scan_hint"))
        assertTrue(rule.onAllNodesWithText(tr("qr.camera_needed_title")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithContentDescription(tr("common.back")).performClick()
        waitForText(tr("family.join_title"))
    }
}
