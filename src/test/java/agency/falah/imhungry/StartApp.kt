package agency.falah.imhungry

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/**
 * The start (README): MainActivity under Robolectric against stubs/server.js; prints the screen it
 * shows as the compose semantics tree, then ends. Not part of the test run.
 */
class StartApp : AppTest() {
    @Test fun start() {
        launch()
        rule.waitForIdle()
        println(rule.onRoot().printToString())
    }
}
