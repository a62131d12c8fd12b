/*
 * Exercises the app's background work and its room socket. ForegroundService feeds location and
 * battery into State and sends location reports. BackgroundTasks waits out its period and then
 * drops expired tokens. MainActivity's socket listener is checked on connect and close, for a
 * device with no IMEI, and for a refused connection. Private fields are reached by reflection. The
 * shared Config.BACKGROUND_TASK_FREQUENCY is put back to 60000 after each test because one test
 * shortens it.
 */
package za.co.minevel.cas

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import za.co.minevel.cas.network.API
import za.co.minevel.cas.network.RoomWebSocketListener
import za.co.minevel.cas.services.ForegroundService
import za.co.minevel.cas.standin.BackendState
import za.co.minevel.cas.state.Device
import za.co.minevel.cas.state.UniTrackUser
import za.co.minevel.cas.state.User
import za.co.minevel.cas.tasks.BackgroundTasks
import java.time.Duration

class ServiceTest : AppTestBase() {
    @After
    fun restoreFrequency() {
        Config.BACKGROUND_TASK_FREQUENCY = 60000
    }

    /** BackgroundTasks' run counter is private and outlives a test. */
    private fun resetRunCounter() =
        BackgroundTasks::class.java.getDeclaredField("counter").apply { isAccessible = true }.setInt(null, 0)

    /**
     * Reads the home screen's private socket listener to get its status and failure counts.
     */
    private fun listener(activity: MainActivity) = MainActivity::class.java.getDeclaredField("webSocketListener")
        .apply { isAccessible = true }.get(activity) as RoomWebSocketListener

    /**
     * Builds a token whose exp passed a minute ago.
     */
    private fun expired() = BackendState.jwt(JSONObject().put("exp", System.currentTimeMillis() / 1000 - 60))

    @Test
    fun serviceKeepsDeviceDataAndReportsLocationEveryEleventhRun() {
        signIn(user = null)
        resetRunCounter()
        // One-second periods make the eleventh run come after ten seconds of main looper time.
        Config.BACKGROUND_TASK_FREQUENCY = 1000
        // Starting the command must put the service in the foreground with a notification.
        val service = Robolectric.buildService(ForegroundService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -26.2; longitude = 28.04 })
        // A level of 40 on a scale of 50 is 80 percent (40 * 100 / 50), and the status marks the
        // battery as charging.
        context.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        // Delivers the simulated location and the battery broadcast before State is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-26.2, State.gpsLat, 0.0)
        assertEquals(28.04, State.gpsLong, 0.0)
        assertEquals(80, State.BATTERY_PERCENTAGE)
        assertTrue(State.BATTERY_CHARGING)

        // The first run came at once; ten more periods make the eleventh.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)) }
        // The report goes out on a network thread, so the test waits for the backend to record it.
        waitUntil("the location report") { backend.state.locations.isNotEmpty() }
        val sent = backend.state.locations[0]
        assertEquals(-26.2, sent.getDouble("gps_lat"), 0.0)
        assertEquals(80, sent.getInt("battery_percent"))
        assertEquals(true, sent.getBoolean("battery_charging"))
        assertEquals(7, sent.getInt("device_id"))

        // Later reports go through the app's one request queue, so no new threads pile up.
        fun dispatchers() = Thread.getAllStackTraces().keys.count { it.javaClass.simpleName == "NetworkDispatcher" }
        val threads = dispatchers()
        // Three more reports must not change that count.
        repeat(3) { API().sendLocation(context) }
        assertEquals(threads, dispatchers())
    }

    @Test
    fun tasksWaitForTheirPeriodThenDropExpiredTokens() {
        signIn(user = null)
        State.user = User(expired())
        State.uniUser = UniTrackUser(expired())
        // Fifty-eight seconds ago is short of the 60000 ms period, so run does nothing and the
        // expired user stays.
        BackgroundTasks.lastRun = System.currentTimeMillis() - 58000
        BackgroundTasks.run(context)
        assertNotNull(State.user)

        // Fifty-nine seconds ago already counts as due; the run moves lastRun forward and clears
        // both expired user tokens but keeps the valid device.
        val due = System.currentTimeMillis() - 59000
        BackgroundTasks.lastRun = due
        BackgroundTasks.run(context)
        assertTrue(BackgroundTasks.lastRun > due)
        assertNotNull(State.device)
        assertNull(State.user)
        assertNull(State.uniUser)

        State.device = Device(expired())
        // A lastRun of 0 makes the run due, and an expired device token is dropped as well.
        BackgroundTasks.lastRun = 0
        BackgroundTasks.run(context)
        assertNull(State.device)
    }

    @Test
    fun homeScreenJoinsTheDevicesRoom() {
        signIn(user = null)
        val controller = launch(MainActivity::class.java)
        val home = controller.get()
        // The greeting toast shows the listener has joined the device's room.
        waitUntil("the greeting") { ShadowToast.getTextOfLatestToast() == "Welcome to room 356938035643809" }
        assertEquals("connected", listener(home).status)
        // Taking the activity through pause, stop and destroy must close the socket.
        controller.pause().stop().destroy()
        waitUntil("the socket to close") { listener(home).status == "disconnected" }
    }

    @Test
    fun deviceWithoutImeiOpensHomeWithoutSocket() {
        // This device token has no data, so it has no IMEI.
        State.device = Device(BackendState.jwt(JSONObject().put("exp", System.currentTimeMillis() / 1000 + 3600)))
        val crashes = mutableListOf<Throwable>()
        // Exceptions thrown on other threads are collected instead of lost, and the list must end
        // up empty.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            launch(MainActivity::class.java)
            // Gives background work half a second in which to fail.
            Thread.sleep(500)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun refusedConnectionIsCountedAsFailure() {
        val data = JSONObject().put("id", 7).put("imei", "356938035643809").put("name", "Gate 1 Handheld").put("site_id", 3)
        State.device = Device(BackendState.jwt(JSONObject().put("exp", System.currentTimeMillis() / 1000 + 3600).put("data", data)))
        val home = launch(MainActivity::class.java).get()
        // The refused connection leaves the listener failed, with one failure counted and
        // lastFailure set above 0.
        waitUntil("the failure") { listener(home).status == "failed" }
        assertEquals(1, listener(home).failureCount)
        assertTrue(listener(home).lastFailure > 0)
    }
}
