/*
 * Runs a throttled periodic check each time run is called with a context. A due pass logs position
 * and battery, and removes any device, user or tracking user whose token has expired from State.
 * It then logs uptime, and on every eleventh due pass sends the location through API. lastRun and
 * counter live in this singleton object, so they carry over from one call to the next.
 */
package za.co.minevel.cas.tasks

import android.content.Context
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import za.co.minevel.cas.Config
import za.co.minevel.cas.State
import za.co.minevel.cas.helper.Util
import za.co.minevel.cas.network.API

object BackgroundTasks {

    var lastRun = 0L
    private var counter = 0

    fun run(context: Context) {
        val currentTime = System.currentTimeMillis()
        // A pass is due once BACKGROUND_TASK_FREQUENCY minus one second has passed since lastRun,
        // so a caller on a timer with the same period does not skip passes because of small
        // delays.
        if (lastRun - 1000 + Config.BACKGROUND_TASK_FREQUENCY <= currentTime) {
            // Set to the actual time rather than advanced by one period, so the spacing between
            // passes follows when run is called.
            lastRun = currentTime
            counter ++
            val timeNow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(
                Date()
            )
            Log.d("CAS", "${timeNow} ${State.gpsLat},${State.gpsLong} Battery: ${State.BATTERY_PERCENTAGE} (${State.BATTERY_CHARGING}) Background service running ${counter}")
            if (State.device != null) {
                Log.d("CAS", "deviceToken expires: ${State.device!!.getJWTExpiry()}")
                if (State.device!!.isExpired()) {
                    Log.d("CAS", "Device token expired, removing")
                    // Removing expired entries makes the next pass log them as not logged in.
                    State.device = null
                }
            } else {
                Log.d("CAS", "Device not logged in")
            }
            if (State.user != null) {
                Log.d("CAS", "userToken expires: ${State.user!!.getJWTExpiry()}")
                if (State.user!!.isExpired()) {
                    Log.d("CAS", "User token expired, removing")
                    State.user = null
                }
            } else {
                Log.d("CAS", "No user logged in")
            }

            if (State.uniUser != null) {
                Log.d("CAS", "userToken expires: ${State.uniUser!!.getJWTExpiry()}")
                if (State.uniUser!!.isExpired()) {
                    Log.d("CAS", "Uni Track user token expired, removing")
                    State.uniUser = null
                }
            } else {
                Log.d("CAS", "No user logged in")
            }

            // Subtracts State.STARTED from a millisecond clock, so dividing by 1000 gives whole
            // seconds for humanTime.
            val runningTime = (currentTime - State.STARTED) / 1000
            Log.d("CAS", "Running time: ${Util().humanTime(runningTime)}")

            // Send the location once the run counter passes 10
            if (counter > 10) {
                // counter is incremented before this check and reset here, so a send happens on
                // the eleventh due pass and on every eleventh one after that.
                counter = 0
                API().sendLocation(context)
            }
        }
    }
}
