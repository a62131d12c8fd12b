/*
 * Shows a debug screen with app uptime, the logged-in user and device with their token expiry, and
 * the configured base URL. It has buttons to log out either one or to close the screen. It reads
 * and writes the shared State object. Each logout handler clears the matching State field and then
 * calls populate, so the labels and button visibility reflect the change.
 */
package za.co.minevel.cas.ui.views

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.helper.Util

class Debug : AppCompatActivity() {
    /**
     * Views resolve lazily on first use, so they must not be touched before setContentView runs in
     * onCreate.
     */
    private val logoutUser: Button by lazy { findViewById(R.id.btnUserLogout) }
    private val logoutDevice: Button by lazy { findViewById(R.id.btnDeviceLogout) }
    private val btnExit: Button by lazy { findViewById(R.id.btnExit) }
    private val txtUptime: TextView by lazy { findViewById(R.id.txtUptime) }
    private val txtUser: TextView by lazy { findViewById(R.id.txtUser) }
    private val txtDevice: TextView by lazy { findViewById(R.id.txtDevice) }
    private val txtUrl: TextView by lazy { findViewById(R.id.txtUrl) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        logoutUser.setOnClickListener {
            State.user?.logout(this)
            State.user = null
            populate()
        }
        logoutDevice.setOnClickListener {
            Util().fullLogout(this)
            State.device = null
            populate()
        }
        btnExit.setOnClickListener { finish() }
        populate()
    }

    private fun populate() {
        // State.STARTED is compared against epoch milliseconds and divided by 1000 to give whole
        // seconds. For example, a 90,500 ms difference yields 90 seconds passed to humanTime.
        txtUptime.text = Util().humanTime((System.currentTimeMillis() - State.STARTED) / 1000)
        if (State.user != null) {
            txtUser.text = getString(R.string.user_debug, State.user!!.name, State.user!!.getJWTExpiry())
            logoutUser.visibility = View.VISIBLE
        } else {
            txtUser.text = getString(R.string.user_not_logged_in)
            logoutUser.visibility = View.GONE
        }
        if (State.device != null) {
            txtDevice.text = getString(
                R.string.device_debug,
                State.device!!.name,
                State.device!!.imei,
                State.device!!.siteId,
                State.device!!.getJWTExpiry()
            )
            logoutDevice.visibility = View.VISIBLE
        } else {
            txtDevice.text = getString(R.string.device_not_logged_in)
            logoutDevice.visibility = View.GONE
        }
        txtUrl.text = Config.BASE_URL
    }
}
