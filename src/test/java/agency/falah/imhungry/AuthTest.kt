package agency.falah.imhungry

import agency.falah.imhungry.data.Session
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class AuthTest : AppTest() {
    private fun type(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(text) }
    private fun click(key: String) = rule.onNodeWithText(tr(key)).performClick()
    private fun home() = waitForDescription(tr("home.more_cd"))
    private fun newEmail() = "a${UUID.randomUUID().toString().take(10)}@example.com"

    /** Fills the sign-up form and sends it. */
    private fun signUp(email: String) {
        type(tr("auth.name_label"), "Ann")
        type(tr("auth.email_label"), email)
        type(tr("auth.password_label"), "secret1")
        click("auth.register")
    }

    @Test fun startWithoutTokenShowsSignIn() {
        launch()
        waitForText(tr("auth.welcome_back"))
        rule.onNodeWithText(tr("auth.login")).assertExists()
    }

    @Test fun signUpWithPictureSendsItAndStaysSignedInAfterRestart() {
        launch()
        click("auth.register")
        rule.onNodeWithContentDescription(tr("account.avatar_cd")).performClick()
        val uri = Uri.parse("content://test/avatar.png")
        scenario.onActivity {
            shadowOf(it.contentResolver).registerInputStream(uri, "img".byteInputStream())
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        signUp(newEmail())
        home()
        assertFalse(StubBackend.me(Session.token!!)["avatar"].isJsonNull)
        assertNotNull(vm.avatarPath) // the profile shows the new picture
        scenario.close()
        launch()
        home()
    }

    @Test fun signUpWithoutPictureAfterBlankFieldError() {
        launch()
        click("auth.register")
        click("auth.register")
        waitForText(tr("vm.err_fill_all_fields"))
        signUp(newEmail())
        home()
        assertTrue(StubBackend.me(Session.token!!)["avatar"].isJsonNull)
    }

    @Test fun signInShowsBlankAndWrongPasswordErrorsThenLandsHome() {
        val a = StubBackend.register()
        launch()
        click("auth.login")
        waitForText(tr("vm.err_enter_email_password"))
        type(tr("auth.email_label"), a.email)
        type(tr("auth.password_label"), "wrong-pw")
        click("auth.login")
        waitForText(StubBackend.call("auth/login", mapOf("email" to a.email, "password" to "x"))["error"].asString)
        type(tr("auth.password_label"), a.password)
        click("auth.login")
        home()
    }

    @Test fun forgotPasswordLinkResetsPassword() {
        val a = StubBackend.register()
        launch()
        click("auth.forgot_password")
        type(tr("auth.email_label"), a.email)
        click("account.send_link")
        waitForText(tr("vm.info_reset_sent"))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(StubBackend.mailLink(a.email, "reset")))
        scenario.onActivity {
            val launched = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link)
            it.intent = launched // ActivityScenario finds its activity by the intent's action and data
        }
        waitForText(tr("account.reset_hint"))
        type(tr("account.new_password"), "newpass1")
        type(tr("account.repeat_password"), "newpass2")
        click("account.set_password")
        waitForText(tr("account.err_passwords_mismatch"))
        type(tr("account.repeat_password"), "newpass1")
        click("account.set_password")
        waitForText(tr("vm.info_password_changed_login"))
        type(tr("auth.email_label"), a.email)
        type(tr("auth.password_label"), "newpass1")
        click("auth.login")
        home()
        rule.onNodeWithText(tr("vm.info_password_changed_login")).assertDoesNotExist()
    }

    @Test fun verifyLinkOnColdStartVerifiesEmail() {
        val a = StubBackend.register()
        launch(a, link = StubBackend.mailLink(a.email, "verify"))
        waitUntil { vm.info == tr("vm.info_email_verified") }
        assertTrue(StubBackend.me(a.token)["email_verified"].asBoolean)
        home()
        waitForText(tr("vm.info_email_verified"))
        rule.onNodeWithContentDescription(tr("home.more_cd")).performClick()
        waitForText(a.email)
        scenario.recreate() // the launch intent still holds the link: it is not routed again
        rule.waitForIdle()
        rule.onNodeWithText(a.email).assertExists()
        assertNull(vm.error)
    }
}
