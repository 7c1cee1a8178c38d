package agency.falah.imhungry

import org.junit.Assert.assertEquals
import org.junit.Test

class SmokeTest : AppTest() {
    @Test fun startsAndReachesBackend() {
        val a = StubBackend.register()
        launch(a)
        waitUntil { vm.families.isEmpty() && vm.user == null }
        vm.refreshUser()
        waitUntil { vm.user != null }
        assertEquals(a.email, vm.user!!.email)
    }
}
