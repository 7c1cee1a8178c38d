/*
 * Drives the profile screen of a newly registered account for each test, opened from the home
 * screen's more button. Name, email, password, picture and language changes are made through the
 * dialogs. Results are checked where they land: on the stub backend through me(), mailLink() or a
 * direct call, in Session, or in the view model. Logout is checked by cleared caches, token and
 * avatar.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.Session
import agency.falah.imhungry.data.Updater
import agency.falah.imhungry.ui.i18n.AppLang
import agency.falah.imhungry.ui.i18n.I18n
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ProfileTest : AppTest() {
    /**
     * Seeing the account's email marks the profile as loaded.
     */
    private fun openProfile(a: StubBackend.Account) {
        launch(a)
        waitForDescription(tr("home.more_cd"))
        rule.onNodeWithContentDescription(tr("home.more_cd")).performClick()
        waitForText(a.email)
    }

    /**
     * Text and click action together skip plain labels that share the text; scrolling first
     * reaches items below the visible area.
     */
    private fun click(key: String) = rule.onNode(hasText(tr(key)) and hasClickAction()).performScrollTo().performClick()
    /**
     * i counts the editable fields in screen order; the field is cleared before typing.
     */
    private fun field(i: Int, text: String) =
        rule.onAllNodes(hasSetTextAction())[i].run { performTextClearance(); performTextInput(text) }
    /**
     * Waits until no node shows the text, for example after a dialog closes.
     */
    private fun gone(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun changePictureUploadsIt() {
        val a = StubBackend.register()
        openProfile(a)
        val file = File.createTempFile("pic", ".png")
        file.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithContentDescription(tr("profile.change_photo_cd")).performClick()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            // Returns the temporary PNG as the result of the picker the photo button started.
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitUntil { !StubBackend.me(a.token)["avatar"].isJsonNull }
    }

    @Test fun autoUpdateSwitchAndCheckFromProfile() {
        openProfile(StubBackend.register())
        waitUntil { vm.updateFile != null } // home checked and, with automatic updates on, downloaded
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // The default passed is true, so reading false proves the switch wrote the setting.
        assertEquals(false, Session.getBool("auto_update", true))
        vm.dismissUpdate()
        click("profile.check_updates")
        waitUntil { vm.updateInfo != null }
        rule.onNodeWithText(tr("profile.update_available_sub", vm.updateInfo!!.versionName), substring = true).assertExists()
        // With automatic updates off, the manual check only offers the update and downloads
        // nothing.
        assertNull(vm.updateFile)
    }

    @Test fun changeNameReachesServerAndProfile() {
        val a = StubBackend.register()
        openProfile(a)
        click("profile.change_name")
        waitForText(tr("account.edit_name_hint"))
        // A name of only a space must be rejected with the enter-name message.
        field(0, " ")
        click("common.save")
        waitForText(tr("common.enter_name"))
        field(0, "Renamed")
        click("common.save")
        gone(tr("account.edit_name_hint"))
        waitForText("Renamed")
        rule.onNodeWithText(tr("common.enter_name")).assertDoesNotExist()
        // The backend is checked last, after the dialog has closed and the new name shows.
        waitUntil { StubBackend.me(a.token)["name"].asString == "Renamed" }
    }

    @Test fun changeEmailWithPassword() {
        val a = StubBackend.register()
        openProfile(a)
        click("profile.change_email")
        waitForText(tr("account.new_email"))
        // Prefixing the old address makes a new, unused one.
        val newEmail = "n" + a.email
        field(0, newEmail)
        field(1, a.password)
        click("account.change_email_button")
        waitForText(tr("vm.info_verify_sent", newEmail))
        waitForText(newEmail)
        assertEquals(newEmail, StubBackend.me(a.token)["email"].asString)
    }

    @Test fun changePasswordMismatchWrongOldThenOk() {
        val a = StubBackend.register()
        openProfile(a)
        click("profile.change_password")
        waitForText(tr("account.repeat_new_password"))
        // Fields are in the order old, new, repeat; the mismatch is caught before any request.
        field(0, a.password); field(1, "newpass1"); field(2, "newpass2")
        click("account.change_password_button")
        waitForText(tr("account.err_new_passwords_mismatch"))
        // The new-password field keeps newpass1, so only the old and repeat fields change.
        field(0, "wrongpw"); field(2, "newpass1")
        click("account.change_password_button")
        // The expected message is the stub's own answer to the same wrong-password request.
        val serverError = StubBackend.call("auth/change-password", mapOf("old_password" to "wrongpw", "new_password" to "newpass1"), a.token)["error"].asString
        waitForText(serverError)
        field(0, a.password)
        click("account.change_password_button")
        waitForText(tr("vm.info_password_changed"))
        // Logging in with the new password proves the server changed it.
        assertTrue(StubBackend.call("auth/login", mapOf("email" to a.email, "password" to "newpass1"))["ok"].asBoolean)
    }

    @Test fun languageSwitchesEveryText() {
        openProfile(StubBackend.register())
        click("profile.language")
        waitForText("Français")
        rule.onNodeWithText("Français").performClick()
        waitForText(I18n.get("profile.language", AppLang.FR))
        rule.onNodeWithContentDescription(I18n.get("common.back", AppLang.FR)).performClick()
        for (k in listOf("profile.title", "profile.change_password", "profile.logout")) waitForText(I18n.get(k, AppLang.FR))
        // No English logout text may remain once French is chosen.
        assertEquals(0, rule.onAllNodesWithText(I18n.get("profile.logout", AppLang.EN)).fetchSemanticsNodes().size)
        click("profile.language")
        click("language.system")
        // Choosing the system option must make the language follow AppLang.system().
        waitUntil { vm.followingSystem && vm.language == AppLang.system() }
        rule.onNodeWithContentDescription(tr("common.back")).performClick()
        waitForText(tr("profile.change_password"))
    }

    @Test fun manageHouseholdOpensItsDetail() {
        val a = StubBackend.register()
        val (_, code) = StubBackend.createHousehold(a)
        openProfile(a)
        waitUntil { vm.currentFamilyId != null }
        click("profile.manage_household")
        // The household detail is recognised by its invite code.
        waitForText(code)
    }

    @Test fun aboutShowsInstalledVersion() {
        openProfile(StubBackend.register())
        var version = ""
        // The version is read on the activity, the same way the app reads it.
        scenario.onActivity { version = Updater.installedVersionName(it) }
        waitForText(tr("profile.about_version", version))
    }

    @Test fun logoutAfterConfirmClearsCaches() {
        val a = StubBackend.register()
        StubBackend.createHousehold(a)
        openProfile(a)
        // Waits until both caches exist, so their removal on logout is meaningful.
        waitUntil { Session.getString("user_cache") != null && Session.getString("families_cache") != null }
        vm.setAvatar("img".toByteArray())
        assertNotNull(vm.avatarPath)
        click("profile.logout")
        // The second logout text is the confirm button inside the dialog.
        rule.onNode(hasText(tr("profile.logout")) and hasAnyAncestor(isDialog())).performClick()
        gone(a.email)
        waitUntil { vm.user == null && Session.token == null }
        waitForText(tr("auth.welcome_back"))
        assertNull(Session.getString("user_cache"))
        assertNull(Session.getString("families_cache"))
        assertNull(vm.avatarPath) // the next user's profile shows their initial
    }

    @Test fun resendVerificationSendsNewMail() {
        val a = StubBackend.register()
        openProfile(a)
        val first = StubBackend.mailLink(a.email, "verify")
        click("profile.email_unverified")
        waitForText(tr("vm.info_verify_resent"))
        // Waits for a verify link that differs from the one sent at registration.
        waitUntil { StubBackend.mailLink(a.email, "verify") != first }
    }
}
