/*
 * Sets each subclassing activity's screen orientation on creation: the device sensor decides when
 * State.DEVICE_TYPE is "P61", otherwise it is held in portrait.
 */
package za.co.minevel.cas.ui.helper

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import za.co.minevel.cas.State

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = if (State.DEVICE_TYPE == "P61") {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
    }
}
