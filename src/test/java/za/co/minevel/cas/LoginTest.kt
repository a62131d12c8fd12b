/*
 * Drives the device and user login screens and checks what each attempt leaves behind. On success
 * it checks the screen finishing, the token saved in prefs, State filled in, and home opened or
 * gate config loaded. Failures are produced in four ways: wrong credentials, blank fields, the
 * errorPage() block and an unreachable BASE_URL. Each failure is checked through the feedback
 * text.
 */
package za.co.minevel.cas

import android.app.Activity
import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import za.co.minevel.cas.config.GateConfig
import za.co.minevel.cas.ui.views.LoginDevice
import za.co.minevel.cas.ui.views.LoginUser

class LoginTest : AppTestBase() {
    /**
     * Fills both fields and taps Login without waiting, so each caller waits on whatever outcome
     * it expects.
     */
    private fun Activity.logIn(username: String, password: String) {
        findViewById<EditText>(R.id.edtUsername).setText(username)
        findViewById<EditText>(R.id.edtPassword).setText(password)
        tap(R.id.btnLogin)
    }

    /** Logs in and waits for the error listener to give the button back; returns the feedback text. */
    private fun Activity.failedLogIn(username: String, password: String): String {
        logIn(username, password)
        waitUntil("the login error") { findViewById<Button>(R.id.btnLogin).isEnabled }
        return text(R.id.txtFeedback)
    }

    @Test
    fun deviceLogsInAndOpensHome() {
        val login = launch(LoginDevice::class.java).get()
        login.logIn("gate1", "gate1pass")
        val home = follow(login, MainActivity::class.java)
        assertTrue(login.isFinishing)
        // The saved deviceToken must be the same JWT that State.device holds in memory.
        assertEquals(State.device!!.getJWT(), prefs().getString("deviceToken", null))
        assertEquals(3, State.device!!.siteId)
        // The debug line shows the device name followed by its IMEI in brackets, as the server
        // returned them for gate1.
        assertEquals("Gate 1 Handheld (356938035643809)", home.text(R.id.txtDebug))
    }

    @Test
    fun deviceLoginErrorsShowTheirTexts() {
        val login = launch(LoginDevice::class.java).get()
        assertEquals(context.getString(R.string.invalid_credentials), login.failedLogIn("gate1", "wrong"))
        // A wrong password maps to invalid_credentials, while blank username and password map to
        // bad_request.
        assertEquals(context.getString(R.string.bad_request), login.failedLogIn("", ""))

        assertEquals("Unknown error occurred", errorPage().use { login.failedLogIn("gate1", "gate1pass") })
        // This is an address the request cannot reach, so the attempt fails as network_error
        // rather than with a server reply.
        Config.BASE_URL = "http://127.0.0.1:1/"
        assertEquals(context.getString(R.string.network_error), login.failedLogIn("gate1", "gate1pass"))
        assertEquals(Color.RED, login.findViewById<TextView>(R.id.txtFeedback).currentTextColor)
        // After all four failures, no device is held in State and no token is stored.
        assertNull(State.device)
        assertNull(prefs().getString("deviceToken", null))
    }

    @Test
    fun userLogsInFromHomeAndGetsRoleButtons() {
        signIn(user = null)
        val home = launch(MainActivity::class.java).get()
        home.tap(R.id.btnLogInOut)
        val login = follow(home, LoginUser::class.java)

        assertEquals("Invalid credentials", login.failedLogIn("guard", "wrong"))
        // BASE_URL is saved here and put back after the error page, so the final login reaches the
        // normal server again.
        val server = Config.BASE_URL
        assertEquals("Unknown error occurred", errorPage().use { login.failedLogIn("guard", "guardpass") })
        Config.BASE_URL = server
        assertNull(State.user)

        login.logIn("guard", "guardpass")
        // Success is seen as the screen finishing; the stored token and gate config arrive later,
        // hence the separate waits.
        waitUntil("the user login") { login.isFinishing }
        assertEquals("Sam Smith", State.user!!.name)
        waitUntil("the stored token") { prefs().getString("userToken", null) == State.user!!.getJWT() }
        waitUntil("the gate config") { GateConfig.boomGateAgentsConfig.isNotEmpty() }
        assertEquals("boom1", GateConfig.boomGateAgentsConfig[0].agent_id)
    }
}
