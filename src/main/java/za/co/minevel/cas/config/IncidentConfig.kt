/*
 * Only logs a debug message when asked for configuration; it requests and stores nothing.
 */
package za.co.minevel.cas.config

import android.content.Context
import android.util.Log

object IncidentConfig {

    fun getConfig(context: Context) {
        Log.d("CAS", "IncidentConfig getConfig")
    }
}
