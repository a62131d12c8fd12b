/*
 * Lets the user choose whether to check a vehicle in or out, showing only the directions
 * GateConfig allows. For each disabled direction the button and its parent group are hidden. If
 * both are disabled, the screen opens Result with an error message and finishes. Picking a
 * direction starts GateIn or GateOut and finishes this screen, so going back from there skips it.
 */
package za.co.minevel.cas.ui.gate

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import za.co.minevel.cas.R
import za.co.minevel.cas.config.GateConfig
import za.co.minevel.cas.ui.views.Result

class Direction : AppCompatActivity() {
    private val btnIn by lazy { findViewById<ImageButton>(R.id.btnIn) }
    private val btnOut by lazy { findViewById<ImageButton>(R.id.btnOut) }
    private val btnBack by lazy { findViewById<Button>(R.id.btnBack) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_direction)
        // check if direction buttons are enabled
        if(!GateConfig.allowCheckIn) {
            // The button is disabled as well as hidden, so it cannot fire even if the layout shows
            // it again.
            btnIn.isEnabled = false
            btnIn.visibility = View.GONE
            // The label under the button shares its group and goes with it.
            (btnIn.parent as View).visibility = View.GONE
        }
        if(!GateConfig.allowCheckOut) {
            btnOut.isEnabled = false
            btnOut.visibility = View.GONE
            (btnOut.parent as View).visibility = View.GONE
        }
        // if both are disabled, then don't allow check in or out
        if(!GateConfig.allowCheckIn && !GateConfig.allowCheckOut) {
            Log.d("CAS", "No direction available")
            val intent = Intent(this, Result::class.java)
            intent.putExtra("state", "error")
            intent.putExtra("message", "Bad Configuration")
            intent.putExtra("messageDetails",
                "This device is not configured to allow check in or check out")
            startActivity(intent)
            finish()
        }
        btnIn.setOnClickListener {
            Log.d("CAS", "btnIn clicked")
            val intent = Intent(this, GateIn::class.java)
            startActivity(intent)
            finish()
        }
        btnOut.setOnClickListener {
            Log.d("CAS", "btnOut clicked")
            val intent = Intent(this, GateOut::class.java)
            startActivity(intent)
            finish()
        }
        btnBack.setOnClickListener {
            Log.d("CAS", "btnBack clicked")
            finish()
        }
    }
}
