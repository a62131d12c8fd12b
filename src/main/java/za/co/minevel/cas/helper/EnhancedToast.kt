package za.co.minevel.cas.helper

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import za.co.minevel.cas.R

/**
 * A long toast in the app's own style: white text on a blue card, red for errors.
 */
object EnhancedToast {

    fun showError(context: Context, message: String) {
        showTrailerMessage(context, message, true)
    }

    fun showTrailerMessage(context: Context, message: String, isError: Boolean) {
        val view = LayoutInflater.from(context).inflate(R.layout.enhanced_toast_layout, null)
        view.findViewById<TextView>(R.id.toast_message).text = message
        if (isError) {
            view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.eskomWarning))
        }
        // makeText keeps the plain text too; the custom view replaces the standard one.
        val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        @Suppress("DEPRECATION")
        toast.view = view
        toast.show()
    }
}
