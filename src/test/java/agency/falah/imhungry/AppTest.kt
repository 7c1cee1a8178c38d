package agency.falah.imhungry

import agency.falah.imhungry.ui.i18n.AppLang
import agency.falah.imhungry.ui.i18n.I18n
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Base of the tests that drive MainActivity against stubs/server.js. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>

    companion object {
        @BeforeClass @JvmStatic fun backend() = StubBackend.ensure()
    }

    /** Starts the app, signed in as [account] when given, with [link] as the intent's data. */
    fun launch(account: StubBackend.Account? = null, link: String? = null) {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        if (account != null) ctx.getSharedPreferences("imhungry_prefs", Context.MODE_PRIVATE).edit().putString("token", account.token).commit()
        val intent = Intent(ctx, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        scenario = ActivityScenario.launch(intent)
    }

    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    val vm: AppViewModel
        get() { var v: AppViewModel? = null; scenario.onActivity { v = ViewModelProvider(it)[AppViewModel::class.java] }; return v!! }

    /** A UI text in the app's current language. */
    fun tr(key: String, vararg args: Any?): String = I18n.format(key, vm.language, *args)

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForDescription(desc: String, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) = rule.waitUntil(timeoutMs, condition)
}
