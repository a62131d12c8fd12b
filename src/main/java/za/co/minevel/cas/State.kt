/*
 * Process-wide singleton shared across screens and services, holding the device, user and UniTrack
 * user sessions plus live device readings. Nothing here is saved, so every value resets when the
 * process restarts.
 */
package za.co.minevel.cas

import android.os.Build

import za.co.minevel.cas.state.Device
import za.co.minevel.cas.state.UniTrackUser
import za.co.minevel.cas.state.User

object State {
    var device: Device? = null
    var user: User? = null
    var uniUser: UniTrackUser? = null

    // Android
    val DEVICE_TYPE = Build.DEVICE
    var APP_VERSION = ""
    val ANDROID_VERSION = Build.VERSION.RELEASE

    // Device Identifiers
    var IMEI : String? = null

    // Device data
    var BATTERY_PERCENTAGE = 0
    var BATTERY_CHARGING = false
    var gpsLong: Double = 0.0
    var gpsLat: Double = 0.0
    var MOVING = false
    var LAST_MOVING : Long = 0
    var STARTED : Long = 0
}
