/*
 * Application subclass that runs once when the process starts. It calls Util().getIMEI before the
 * log lines that print State.IMEI, stores the installed package's versionName in
 * State.APP_VERSION, and then logs the device details held in State under Config.TAG.
 */
package za.co.minevel.cas

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import za.co.minevel.cas.helper.Util

class CAS: Application(){
    /** The app's one request queue: every request goes through it, so no screen starts threads of its own. */
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    override fun attachBaseContext(base: Context){
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        Util().getIMEI(applicationContext)

        try {
            val info: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            State.APP_VERSION = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // The fallback keeps APP_VERSION set to a readable placeholder when the package lookup
            // throws, so the log line and any later reader still get a value.
            State.APP_VERSION = "0.0.0"
        }


        Log.d(Config.TAG, "CAS Application starting...")
        Log.d(Config.TAG, "IMEI: ${State.IMEI}")
        Log.d(Config.TAG, "App Version: ${State.APP_VERSION}")
        Log.d(Config.TAG, "Android Version: ${State.ANDROID_VERSION}")
        Log.d(Config.TAG, "Android Device: ${State.DEVICE_TYPE}")
    }

}
