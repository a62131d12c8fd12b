/*
 * Small shared helpers for session and UI state: most read or write the State singleton and the
 * private "AppPrefs" preferences, and the rest format durations or show a yes/no dialog. getToken
 * lives on the companion and needs no instance, while the other helpers need a Util object.
 * Because fullLogout clears all of "AppPrefs", a later getToken call returns "" until a token is
 * stored again.
 */
package za.co.minevel.cas.helper

import android.content.Context
import android.telephony.TelephonyManager
import androidx.appcompat.app.AlertDialog
import za.co.minevel.cas.State
import za.co.minevel.cas.state.User

class Util {
    companion object {
        /**
         * The stored user token, or "" when no user is logged in.
         */
        fun getToken(context: Context): String {
            return context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("userToken", "")!!
        }
    }

    /**
     * Stores the result in State.IMEI instead of returning it; any exception from the lookup, such
     * as a SecurityException, leaves State.IMEI null.
     */
    fun getIMEI(context: Context) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        try {
            State.IMEI = telephonyManager.imei
        } catch (e: Exception) {
            State.IMEI = null // Handle cases where IMEI is not available
        }
    }

    fun fullLogout(context: Context) {
        // Clear State.user and State.device singletons
        State.user = null
        State.device = null

        // Clear SharedPreferences
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // clear() wipes every key in "AppPrefs", not only the token; apply() writes to disk in the
        // background while in-memory reads see the change at once.
        editor.clear()
        editor.apply()
    }

    fun showConfirmationDialog(
        context: Context,
        onConfirm: () -> Unit,
        onCancel: () -> Unit,
        title: String = "Confirm Action",
        message: String = "Are you sure you want to do this?"
    ) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)

        alertDialogBuilder.setPositiveButton("Yes") { _, _ ->
            onConfirm()
        }

        alertDialogBuilder.setNegativeButton("No") { _, _ ->
            onCancel()
        }

        // Show the dialog
        alertDialogBuilder.show()
    }

    /**
     * Years are 365 days, and every unit below the largest nonzero one is printed even when zero,
     * e.g. 3725 gives "1 hours 2 minutes 5 seconds" and 86405 gives "1 days 0 hours 0 minutes 5
     * seconds".
     */
    fun humanTime(seconds: Long): String {
        val years = seconds / (365 * 24 * 3600)
        val days = seconds % (365 * 24 * 3600) / (24 * 3600)
        val hours = seconds % (24 * 3600) / 3600
        val minutes = seconds % 3600 / 60
        val remainingSeconds = seconds % 60

        return when {
            years > 0 -> "$years years $days days $hours hours $minutes minutes $remainingSeconds seconds"
            days > 0 -> "$days days $hours hours $minutes minutes $remainingSeconds seconds"
            hours > 0 -> "$hours hours $minutes minutes $remainingSeconds seconds"
            minutes > 0 -> "$minutes minutes $remainingSeconds seconds"
            else -> "$remainingSeconds seconds"
        }
    }

    fun checkLoggedIn():Boolean {
        if (State.user === null){
            return false
        } else return State.user!!.loggedIn

    }
}
