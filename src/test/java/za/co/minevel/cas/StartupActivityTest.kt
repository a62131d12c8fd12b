/*
 * Robolectric tests of the three ways StartupActivity can start: with no stored device it starts
 * ForegroundService, opens LoginDevice and finishes; with stored tokens it restores device and
 * user into State and opens MainActivity, the gate config arriving later; with the camera
 * permission denied it asks for permissions, including background location, and stays open without
 * starting the service. Each test launches the activity and reads the next started service or
 * activity from the shadows.
 */
package za.co.minevel.cas

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import za.co.minevel.cas.config.GateConfig
import za.co.minevel.cas.services.ForegroundService
import za.co.minevel.cas.ui.views.LoginDevice

class StartupActivityTest : AppTestBase() {
    @Test
    fun withoutStoredDeviceStartsServiceAndOpensDeviceLogin() {
        val activity = launch(StartupActivity::class.java).get()
        assertEquals(ForegroundService::class.java.name, shadowOf(context as Application).nextStartedService.component!!.className)
        assertEquals(LoginDevice::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun storedTokensAreRestoredAndOpenHome() {
        signIn()
        // Clearing what signIn set means the launch can pass only if StartupActivity restores the
        // device, the user and the gate config from the stored tokens.
        State.device = null
        State.user = null
        GateConfig.boomGateAgentsConfig.clear()
        val activity = launch(StartupActivity::class.java).get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("Gate 1 Handheld", State.device!!.name)
        assertEquals("Sam Smith", State.user!!.name)
        waitUntil("the user's gate config") { GateConfig.boomGateAgentsConfig.isNotEmpty() }
    }

    @Test
    fun withoutPermissionsAsksForThemAndWaits() {
        shadowOf(context as Application).denyPermissions(android.Manifest.permission.CAMERA)
        val activity = launch(StartupActivity::class.java).get()
        assertEquals(StartupActivity.PERMISSIONS_REQUEST_CODE, shadowOf(activity).lastRequestedPermission.requestCode)
        assertTrue(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(shadowOf(context as Application).nextStartedService)
        assertTrue(!activity.isFinishing)
    }
}
