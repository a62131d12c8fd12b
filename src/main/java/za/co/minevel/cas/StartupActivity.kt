/*
 * Entry screen that makes sure the app's runtime permissions are granted, then starts
 * ForegroundService and routes to MainActivity or LoginDevice. checkAndRequestPermissions runs
 * from both onCreate and onResume. When the system permission dialog closes and the activity
 * resumes, the check repeats and proceeds once all permissions are granted. getConfig rebuilds the
 * device and user session in State from tokens saved in AppPrefs and fetches gate or incident
 * config by the user's roles before leaving.
 */
package za.co.minevel.cas

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import za.co.minevel.cas.config.GateConfig
import za.co.minevel.cas.config.IncidentConfig
import za.co.minevel.cas.services.ForegroundService
import za.co.minevel.cas.state.Device
import za.co.minevel.cas.state.User
import za.co.minevel.cas.ui.views.LoginDevice

class StartupActivity : AppCompatActivity() {
    companion object {
        const val PERMISSIONS_REQUEST_CODE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_startup_acitivity)

        // If the launcher icon is tapped while the app already has a task, this activity is not
        // the task root. Finishing here leaves the existing task in front instead of starting
        // over.
        if (!isTaskRoot &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            intent.action != null &&
            intent.action == Intent.ACTION_MAIN) {

            finish()
            return
        }

        checkAndRequestPermissions()
    }

    override fun onResume() {
        super.onResume()
        checkAndRequestPermissions()
    }

    private fun checkAndRequestPermissions() {
        // Base list of permissions needed for all Android versions
        var permissions = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )

        // Add Android Q (API 29) specific permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Background location is a separate permission only from Android Q onward, so it is
            // not requested on older versions.
            permissions += Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }

        // Check if all permissions are granted
        val allPermissionsGranted = permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

        // If permissions are not granted, request them
        if (!allPermissionsGranted) {
            // The whole array is passed, including permissions already granted. The user's answer
            // is picked up when onResume runs this check again.
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE)
        } else {
            // Permissions are granted, proceed with app initialization
            State.STARTED = System.currentTimeMillis()
            Log.d("CAS", "First run, starting services")

            val serviceIntent = Intent(this, ForegroundService::class.java)
            // startForegroundService is required to start a service from the background on Android
            // O and later, and the service must then call startForeground promptly.
            ContextCompat.startForegroundService(this, serviceIntent)
            getConfig()
        }
    }

    private fun getConfig() {
        // For existing permission granted cases and post-permission granted cases
        val appPrefs = applicationContext.getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val deviceToken = appPrefs.getString("deviceToken", "")!!
        val userToken = appPrefs.getString("userToken", "")!!

        // An empty token means no device was saved. State.device is then left as it was, so within
        // the same process it may still hold an earlier Device.
        if (deviceToken != "")
            State.device = Device(deviceToken)
        // A logged-in device always goes to MainActivity. With no saved user token, State.user is
        // not set here and no config is fetched.
        if (State.device != null && State.device!!.loggedIn) {
            if (userToken != "") {
                State.user = User(userToken)

                // A user with both roles triggers both config fetches, each given this activity as
                // context.
                if (State.user!!.hasGateRole) GateConfig.getConfig(this)
                if (State.user!!.hasIncidentRole) IncidentConfig.getConfig(this)
            }
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            // No saved device, or a device that is not logged in, goes to LoginDevice.
            val intent = Intent(this, LoginDevice::class.java)
            startActivity(intent)
            finish()
        }
    }
}
