package za.co.minevel.cas.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.tasks.BackgroundTasks

/**
 * Started by StartupActivity and kept in the foreground with a notification. It keeps the device
 * data in State (GPS position, battery level and charging) and runs BackgroundTasks every
 * Config.BACKGROUND_TASK_FREQUENCY ms, the first time at once.
 */
class ForegroundService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    private val task = object : Runnable {
        override fun run() {
            BackgroundTasks.run(this@ForegroundService)
            handler.postDelayed(this, Config.BACKGROUND_TASK_FREQUENCY.toLong())
        }
    }

    // The provider callbacks are overridden too: before API 30 they have no default bodies.
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            State.gpsLat = location.latitude
            State.gpsLong = location.longitude
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            State.BATTERY_PERCENTAGE = level * 100 / scale
            State.BATTERY_CHARGING = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        }
    }

    override fun onCreate() {
        super.onCreate()
        goForeground()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A provider the device lacks would throw, so only those it has are asked.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (provider in locationManager.allProviders) {
                    locationManager.requestLocationUpdates(provider, 10000L, 0f, locationListener, Looper.getMainLooper())
                }
            }
        }
        // The battery broadcast is sticky, so the current level arrives at once.
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        handler.post(task)
    }

    /**
     * StartupActivity starts the service on every resume; each start must be answered with
     * startForeground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(task)
        locationManager.removeUpdates(locationListener)
        unregisterReceiver(batteryReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun goForeground() {
        val channelId = "CAS"
        val channel = NotificationChannel(channelId, getString(R.string.fg_service_name), NotificationManager.IMPORTANCE_LOW)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.bg_service_name))
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .build()
        startForeground(1, notification)
    }
}
