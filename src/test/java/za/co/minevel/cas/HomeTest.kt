/*
 * Checks the home and debug screens against the signed-in user and device. It covers the welcome
 * text, which role buttons show, logging the user out and back in, and the device logout reached
 * by five taps on home. After each logout the tests read State and the shared preferences to
 * confirm the screens match what was cleared.
 */
package za.co.minevel.cas

import android.util.Base64
import android.view.MotionEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import za.co.minevel.cas.ui.views.Debug
import za.co.minevel.cas.ui.views.LoginDevice
import za.co.minevel.cas.ui.views.LoginUser
import java.util.Date

class HomeTest : AppTestBase() {

    /** The expiry text of a token, as the app words it: its exp claim as a Date. */
    private fun expiry(token: String) =
        Date(JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).getLong("exp") * 1000).toString()

    @Test
    fun homeShowsDeviceAndRoleButtonsAndLogsOut() {
        signIn()
        val home = launch(MainActivity::class.java).get()
        assertEquals("Gate 1 Handheld (356938035643809)", home.text(R.id.txtDebug))
        assertEquals("Welcome, Sam Smith", home.text(R.id.txtLoggedInUser))
        assertTrue(home.visible(R.id.accessButton))
        assertTrue(home.visible(R.id.incidentButton))

        // User logout clears State.user and hides both role buttons. It stores an empty user token
        // rather than removing the key.
        home.tap(R.id.btnLogInOut)
        assertNull(State.user)
        assertEquals("", prefs().getString("userToken", null))
        assertEquals(context.getString(R.string.please_login), home.text(R.id.txtLoggedInUser))
        assertEquals(context.getString(R.string.fa_login), home.text(R.id.btnLogInOut))
        assertTrue(!home.visible(R.id.accessButton))
        assertTrue(!home.visible(R.id.incidentButton))

        // Once logged out, the same button opens LoginUser.
        home.tap(R.id.btnLogInOut)
        follow(home, LoginUser::class.java)
    }

    @Test
    fun userWithoutRolesGetsNoButtons() {
        // A user with no roles on the site is still logged in, hence the logout label, but sees
        // neither role button.
        signIn(user = "norole")
        val home = launch(MainActivity::class.java).get()
        assertEquals("Nia Nkosi has no roles on this site", home.text(R.id.txtLoggedInUser))
        assertTrue(!home.visible(R.id.accessButton))
        assertTrue(!home.visible(R.id.incidentButton))
        assertEquals(context.getString(R.string.fa_logout), home.text(R.id.btnLogInOut))
    }

    @Test
    fun fiveTapsOpenDebugWhichLogsOut() {
        signIn()
        val homeController = launch(MainActivity::class.java)
        val home = homeController.get()
        // Five ACTION_UP events on the home screen open Debug.
        repeat(5) { home.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)) }
        val debug = follow(home, Debug::class.java)
        // Home is paused and stopped so that resuming it later acts like returning from Debug.
        homeController.pause().stop()

        assertEquals("User: Sam Smith\nExpires: ${expiry(State.user!!.getJWT())}", debug.text(R.id.txtUser))
        assertEquals("Device: Gate 1 Handheld\nIMEI: 356938035643809\nSite: 3\nExpires: ${expiry(State.device!!.getJWT())}",
            debug.text(R.id.txtDevice))
        assertEquals(Config.BASE_URL, debug.text(R.id.txtUrl))

        debug.tap(R.id.btnUserLogout)
        assertNull(State.user)
        assertEquals(context.getString(R.string.user_not_logged_in), debug.text(R.id.txtUser))
        assertTrue(!debug.visible(R.id.btnUserLogout))

        // Device logout removes the device token key altogether, unlike user logout.
        debug.tap(R.id.btnDeviceLogout)
        assertNull(State.device)
        assertNull(prefs().getString("deviceToken", null))
        assertEquals(context.getString(R.string.device_not_logged_in), debug.text(R.id.txtDevice))

        debug.tap(R.id.btnExit)
        assertTrue(debug.isFinishing)
        // Resuming home with no device signed in sends the app to LoginDevice and finishes home.
        homeController.start().resume()
        follow(home, LoginDevice::class.java)
        assertTrue(home.isFinishing)
    }
}
