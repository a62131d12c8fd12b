/*
 * Home screen that shows the gate and incident buttons according to the logged-in user's roles,
 * and keeps a room websocket open. Each onResume may rerun BackgroundTasks, then calls checkLogin
 * to choose between three states and calls handleWebSocket to act on the listener's status. The
 * loggedIn and loggedOut methods write isLoggedIn, which the click handlers read to choose a
 * target screen. Several fields dereference State.device while the activity is being constructed,
 * so State.device must already be set before it opens. Five quick taps on empty screen area open
 * the Debug screen.
 */
package za.co.minevel.cas

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

import za.co.minevel.cas.helper.Util
import za.co.minevel.cas.network.RoomWebSocketListener
import za.co.minevel.cas.tasks.BackgroundTasks
import za.co.minevel.cas.ui.gate.Direction
import za.co.minevel.cas.ui.incident.IncidentMenu
import za.co.minevel.cas.ui.views.Debug
import za.co.minevel.cas.ui.views.LoginDevice
import za.co.minevel.cas.ui.views.LoginUser

class MainActivity : AppCompatActivity() {
    private val logInOutButton by lazy{ findViewById<Button>(R.id.btnLogInOut) }
    private val userDetails by lazy{ findViewById<TextView>(R.id.txtLoggedInUser) }
    private val debug by lazy{ findViewById<TextView>(R.id.txtDebug) }
    private val accessButton by lazy { findViewById<ImageButton>(R.id.accessButton) }
    private val incidentButton by lazy { findViewById<ImageButton>(R.id.incidentButton) }
    private val httpClient = OkHttpClient()
    /**
     * Built once for each activity instance from the device's imei; it is null when imei is null,
     * and handleWebSocket and connectToWebSocket then have no listener to connect.
     */
    private val webSocketListener = State.device!!.imei?.let { RoomWebSocketListener(it, this@MainActivity) }
    /**
     * The device JWT is read once, when the activity is built, and sent as a query parameter. A
     * token change after that only reaches a new instance.
     */
    private val wsUrl = "${Config.WS_URL}?token=${State.device!!.getJWT()}"
    private val request = Request.Builder().url(wsUrl).build()
    /** The open websocket, closed when this activity is destroyed. */
    @Volatile private var webSocket: WebSocket? = null
    /**
     * Read by the click handlers. Only loggedIn and loggedOut write it, and the checkLogin call in
     * onResume picks one of them before the screen takes input.
     */
    private var isLoggedIn = true
    /** The user line's own colours, for when it stops showing the red no-roles message. */
    private lateinit var userDetailsColours: ColorStateList

    /**
     * Taps counted toward the five-tap debug gesture; mResetCounter sets it back to zero.
     */
    private var mCounter = 0
    private val mHandler = Handler(Looper.getMainLooper())

    private val mResetCounter = Runnable {
        mCounter = 0
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
            {
                // Only the first tap of a series schedules the reset, so the window is 3 s from
                // that tap and does not slide. For example, taps at 0, 1, 2 and 2.5 s reach a
                // count of 4, the reset fires at 3 s, and a tap at 3.1 s counts as 1.
                if (mCounter == 0) {
                    mHandler.postDelayed(mResetCounter, 3000) // reset the counter in 3000 Ms, i.e. 3 seconds.
                }
                mCounter++
                // Five taps within the window open the debug screen.
                if (mCounter == 5) {
                    // Cancelling the pending reset stops it from clearing a new series started
                    // after returning from Debug.
                    mHandler.removeCallbacks(mResetCounter)
                    mCounter = 0
                    Log.i(Config.TAG, "Entering Debug")

                    val debugIntent = Intent(this, Debug::class.java)
                    startActivity(debugIntent)
                }
            }
            else -> return super.onTouchEvent(event)
        }
        return false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Captured before any setTextColor call, so the original colours are still the layout's
        // own when they are saved.
        userDetailsColours = userDetails.textColors
        // The result arrives in onRequestPermissionsResult under PERMISSIONS_REQUEST_CODE.
        checkAndRequestPermissions()
        // Uses the cached isLoggedIn without calling checkLogin: when true it logs out, otherwise
        // it opens LoginUser.
        logInOutButton.setOnClickListener {
            Log.d(Config.TAG, "logInOut clicked")
            if (isLoggedIn) {
                logout()
            } else {
                val intent = Intent(this, LoginUser::class.java)
                startActivity(intent)
            }
        }
        accessButton.setOnClickListener {
            Log.d(Config.TAG, "accessButton clicked")
            checkLogin()
            // checkLogin first refreshes isLoggedIn from State, so a user who is no longer logged
            // in is sent to LoginUser and not to the gate screen.
            if (isLoggedIn) {
                val intent = Intent(this, Direction::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginUser::class.java)
                startActivity(intent)
            }
        }
        incidentButton.setOnClickListener {
            Log.d(Config.TAG, "incidentButton clicked")
            checkLogin()
            if (isLoggedIn) {
                val intent = Intent(this, IncidentMenu::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginUser::class.java)
                startActivity(intent)
            }
        }

        // On P61 devices, onResume later replaces this device name and imei line with the
        // phone-mode warning.
        if (State.device != null) {
            debug.text = getString(R.string.device_name_imei, State.device!!.name, State.device!!.imei)
        }
    }

    /**
     * There are three outcomes. If the device is missing or not logged in, deviceLogout runs. If
     * the device is logged in but the user is missing or not logged in, loggedOut runs. Only when
     * both are logged in does loggedIn run.
     */
    private fun checkLogin() {
        Log.d(Config.TAG, "checkLogin")
        if (State.device != null) {
            if (State.device!!.loggedIn) {
                if (State.user != null) {
                    if(State.user!!.loggedIn) {
                        loggedIn()
                    } else {
                        loggedOut()
                    }
                } else {
                    loggedOut()
                }
            } else {
                deviceLogout()
            }
        } else {
            deviceLogout()
        }
    }

    /**
     * Clears login state through Util().fullLogout and opens LoginDevice, then finishes this
     * activity so that Back does not return to the home screen.
     */
    private fun deviceLogout() {
        Util().fullLogout(this)
        val intent = Intent(this, LoginDevice::class.java)
        startActivity(intent)
        finish()
    }

    /** Each home button shares a group with the label under it; the group shows when the button does. */
    private fun showLabels() {
        for (button in listOf(accessButton, incidentButton)) {
            (button.parent as View).visibility = button.visibility
        }
    }

    /**
     * Hides both role buttons together with their label groups and restores the saved text colour.
     */
    private fun loggedOut() {
        logInOutButton.text = getText(R.string.fa_login)
        accessButton.visibility = View.GONE
        incidentButton.visibility = View.GONE
        showLabels()
        userDetails.text = getText(R.string.please_login)
        userDetails.setTextColor(userDetailsColours)
        isLoggedIn = false
    }

    /**
     * Each button follows its own role. For example, hasGateRole true with hasIncidentRole false
     * shows only the access button, while a user with neither role gets both buttons hidden and
     * the red no-roles message.
     */
    private fun loggedIn() {
        logInOutButton.text = getText(R.string.fa_logout)
        if (State.user!!.hasGateRole) {
            accessButton.visibility = View.VISIBLE
        } else {
            accessButton.visibility = View.GONE
        }
        if (State.user!!.hasIncidentRole) {
            incidentButton.visibility = View.VISIBLE
        } else {
            incidentButton.visibility = View.GONE
        }
        showLabels()
        if (!State.user!!.hasGateRole && !State.user!!.hasIncidentRole) {
            userDetails.text = getString(R.string.user_no_roles, State.user!!.name)
            userDetails.setTextColor(Color.RED)
        } else {
            userDetails.setTextColor(userDetailsColours)
            val loggedInString = getString(R.string.logged_in_as, State.user!!.name)
            val spannableString = SpannableString(loggedInString)
            // Bolds the text up to and including the first comma. For example, "Hi, X" has its
            // comma at index 2, so the span covers 0 to 3, which is "Hi,". If there is no comma,
            // the text stays plain.
            val firstCommaIndex = loggedInString.indexOf(",")
            if (firstCommaIndex != -1) {
                spannableString.setSpan(
                    StyleSpan(Typeface.BOLD), // Makes the text bold
                    0,
                    firstCommaIndex + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            userDetails.text = spannableString
        }
        isLoggedIn = true
    }

    private fun logout() {
        // Perform logout action.
        Log.d(Config.TAG, "logout")
        // The order matters here: logout runs while State.user is still non-null, and only
        // afterwards is the reference cleared and the screen switched to logged-out.
        State.user!!.logout(this)
        State.user = null
        loggedOut()
        Toast.makeText(this, "Logged out", Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // Update the button's state when the activity resumes.
        val lastRun: String
        // A lastRun of 0 is shown as "Not set!" and triggers no rerun; any other value is
        // formatted as epoch milliseconds.
        if (BackgroundTasks.lastRun != 0L) {
            lastRun = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date(BackgroundTasks.lastRun))
            // 1000 * 60 * 5 = 300000 ms, so a last run more than five minutes old starts
            // BackgroundTasks.run from here.
            if (BackgroundTasks.lastRun < System.currentTimeMillis() - (1000 * 60 * 5)) { // If more than 5 minutes ago
                BackgroundTasks.run(this)
            }
        } else {
            lastRun = "Not set!"
        }
        Log.d(Config.TAG, "Background service last run @ $lastRun")
        // Because checkLogin runs on every resume, coming back from LoginUser or Debug refreshes
        // the buttons and the user line.
        checkLogin()
        handleWebSocket()
        // This runs after onCreate has written the device line, so on P61 the warning replaces the
        // device name and imei.
        if (State.DEVICE_TYPE == "P61") {
            debug.text = getString(R.string.phone_mode_not_supported_on_this_device)
            debug.setTextColor(Color.RED)
            debug.visibility = View.VISIBLE
        }
    }

    /**
     * The whole list is requested again if any single permission is missing. INTERNET and
     * ACCESS_NETWORK_STATE are normal permissions granted at install, so the other entries decide
     * whether a request is made.
     */
    private fun checkAndRequestPermissions() {
        val requiredPermissions = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)

        val allPermissionsGranted = requiredPermissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

        if (!allPermissionsGranted) {
            // Request permissions
            ActivityCompat.requestPermissions(this, requiredPermissions, StartupActivity.PERMISSIONS_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the code used in checkAndRequestPermissions is handled. An empty grantResults from
        // a cancelled request counts as all granted under all(), so no toast appears, and a denial
        // is not requested again.
        if (requestCode == StartupActivity.PERMISSIONS_REQUEST_CODE) {
            val allPermissionsGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }

            if (!allPermissionsGranted) {
                // Handle the case when some permissions are not granted
                Toast.makeText(this, "Some permissions were denied", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun connectToWebSocket() {
        Log.d(Config.TAG, "Connecting to WebSocket")
        // newWebSocket is called on the IO dispatcher, not the main thread. A device with no imei
        // has no listener, so it does not connect.
        lifecycleScope.launch(Dispatchers.IO) {
            // The assignment happens on an IO thread while onDestroy reads the field on the main
            // thread, which is why webSocket is @Volatile.
            webSocketListener?.let { webSocket = httpClient.newWebSocket(request, it) }
        }
    }

    override fun onDestroy() {
        // 1000 is the normal-closure status code of the WebSocket protocol. When no connection was
        // ever made, webSocket is null and nothing is closed.
        webSocket?.close(1000, null)
        super.onDestroy()
    }

    /**
     * Acts on the listener's status on every resume. "connected" does nothing, while
     * "disconnected" and "none" reconnect at once. "failed" reconnects only when failureCount is 5
     * or less and the last failure was more than 30 s ago. For example, with 3 failures, a last
     * failure 40 s ago reconnects, but one 20 s ago waits for a later resume.
     */
    private fun handleWebSocket() {
        if (webSocketListener != null) {
            when (webSocketListener.status) {
                "connected" -> Log.d(Config.TAG, "WebSocket connected")
                "disconnected" -> {
                    Log.d(Config.TAG, "WebSocket disconnected")
                    // Connect WS.
                    connectToWebSocket()
                }
                "failed" -> {
                    Log.d(Config.TAG, "WebSocket connection failed")
                    // Try Connect WS later.
                    if (webSocketListener.failureCount > 5) {
                        Log.d(Config.TAG, "WebSocket failure count exceeded")
                    } else if (System.currentTimeMillis() - webSocketListener.lastFailure > 30000) {
                        // If more than 30 seconds since last failure, try again.
                        connectToWebSocket()
                    }
                }
                "none" -> {
                    // Try Connect WS.
                    connectToWebSocket()
                }
                else -> Log.d(Config.TAG, "WebSocket status: ${webSocketListener.status}")
            }
        } else {
            connectToWebSocket()
        }
    }
}
