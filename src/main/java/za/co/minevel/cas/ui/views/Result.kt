/*
 * Shows the outcome of an earlier step as a full screen, driven entirely by the launching intent's
 * extras: state, message, details, an optional log ID, an optional auto-exit flag and an optional
 * utility action. onCreate fills the text fields, picks success or warning styling and decides
 * which buttons are visible. When a utility extra is present, the exit and back buttons are hidden
 * and the utility button is shown instead. For "openBoomGate" the utility button either sends an
 * authorised GET request through the application's shared Volley queue or hands off to the
 * BoomGate screen with the same log ID. logId is set in onCreate and later read by both of those
 * paths.
 */
package za.co.minevel.cas.ui.views

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.volley.toolbox.JsonObjectRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import za.co.minevel.cas.CAS
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.config.GateConfig
import za.co.minevel.cas.data.GateTriggerAgentConfig
import za.co.minevel.cas.ui.gate.BoomGate

/**
 * Result activity
 */
class Result : AppCompatActivity() {

    // Buttons
    private val btnBack by lazy { findViewById<Button>(R.id.btnBack) }
    private val btnExit by lazy { findViewById<Button>(R.id.btnExit) }
    private val btnUtility by lazy { findViewById<Button>(R.id.btnUtility) }

    // Screen text fields
    private val txtMainMessage by lazy { findViewById<TextView>(R.id.txtMainMessage) }
    private val txtTimestamp by lazy { findViewById<TextView>(R.id.txtTimestamp) }
    private val txtMessageDetails by lazy { findViewById<TextView>(R.id.txtMessageDetails) }

    // Image
    private val imgResult by lazy { findViewById<ImageView>(R.id.imgResult) }

    /**
     * This key is used both to detect the utility action and to read its value.
     */
    private val utilityFunction = "utilityFunction"
    /**
     * Only "openBoomGate" leads to an action; any other value just logs the click.
     */
    private var utilityFunctionValue = ""

    // Log ID
    private var logId = ""

    /**
     * Build result screen
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        // Extract extras
        val state = intent.getStringExtra("state")
        val message = intent.getStringExtra("message")
        val messageDetails = intent.getStringExtra("messageDetails")
        val hasUtility = intent.hasExtra(utilityFunction)
        val autoExit = intent.getBooleanExtra("autoExit", false)
        if (intent.hasExtra("logId")) {
            // The !! throws if the extra exists but does not hold a String.
            logId = intent.getStringExtra("logId")!!
        }

        if (autoExit) {
            // Schedule exit
            val handler = Handler(Looper.getMainLooper())
            // After 5000 ms the exit listener runs finish(). performClick calls the listener even
            // when the button is GONE, so this also works when a utility action hides the exit
            // button.
            handler.postDelayed({
                btnExit.performClick()
            }, 5000)
        }

        // Get current time
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val currentTime = sdf.format(Date())

        // Set values
        txtMainMessage.text = message
        txtTimestamp.text = currentTime
        txtMessageDetails.text = messageDetails

        // Customise fields based on state
        if (state == "success") {
            imgResult.setImageResource(R.drawable.success)
            txtMainMessage.setTextColor(ContextCompat.getColor(this, R.color.eskomBlue))
            txtTimestamp.setTextColor(ContextCompat.getColor(this, R.color.eskomBlue))
            txtMessageDetails.background = ContextCompat.getDrawable(this,
                R.drawable.rounded_corner_ok
            )

            // If details are empty set gone
            if (messageDetails == "") {
                txtMessageDetails.visibility = View.GONE
            }
        } else {
            imgResult.setImageResource(R.drawable.failed)
            txtMainMessage.setTextColor(ContextCompat.getColor(this, R.color.eskomWarning))
            txtTimestamp.setTextColor(ContextCompat.getColor(this, R.color.eskomWarning))
            txtMessageDetails.background = ContextCompat.getDrawable(this,
                R.drawable.rounded_corner_warning
            )
        }

        // Adjust buttons to add utility function button
        if (hasUtility) {
            btnUtility.visibility = View.VISIBLE
            btnExit.visibility = View.GONE
            btnBack.visibility = View.GONE
        } else {
            btnUtility.visibility = View.GONE
        }

        btnExit.setOnClickListener {
            finish()
        }

        btnBack.setOnClickListener {
            // Exit
            finish()
        }

        if (hasUtility) {
            utilityFunctionValue = intent.getStringExtra(utilityFunction)!!
            if (utilityFunctionValue == "openBoomGate") {
                btnUtility.text = getString(R.string.open_boom_gate)
            }
        }

        btnUtility.setOnClickListener {
            Log.d("CAS", "$utilityFunctionValue clicked")

            // Open boom gate
            if (utilityFunctionValue == "openBoomGate") {
                openBoomGate()
            }
        }
    }

    /**
     * Issue open boom gate command.
     */
    private fun openBoomGate() {
        // With exactly one agent, the command is sent only if one of its listed devices equals
        // State.device?.id; otherwise the click does nothing visible.
        if (GateConfig.boomGateAgentsConfig.size == 1) {
            // Issue command
            val boomGateAgentConfig = GateConfig.boomGateAgentsConfig[0]
            for (device in boomGateAgentConfig.devices) {
                if (device == State.device?.id) {
                    openBoomGateWithAgent(boomGateAgentConfig)
                    break
                }
            }
        } else {
            // Multiple agents
            Log.d("CAS", "Boom gate has multiple agents")
            // Zero agents also take this branch, since only a size of exactly one is handled
            // above.
            val intent = Intent(this, BoomGate::class.java)
            intent.putExtra("logId", logId)
            startActivity(intent)
            // Finishing here means the BoomGate screen replaces this one in the back stack.
            finish()
        }
    }

    /**
     * Open boom gate given agent configurations
     */
    private fun openBoomGateWithAgent(boomGateAgentConfig: GateTriggerAgentConfig) {

        // Build URl
        val url = ("${Config.BASE_URL}"
                + "api/v1/vehicle-access/open-gate/"
                + logId + "/"
                + boomGateAgentConfig.agent_id + "/"
                + boomGateAgentConfig.command)

        Log.d("CAS", "Opening boom gate with URL: $url")

        // Issue GET request
        val jsonObjReq: JsonObjectRequest = object : JsonObjectRequest(
            Method.GET, url, null,
            { response ->
                Log.d("CAS", "Boom gate opened: $response")
                Toast.makeText(this, "Boom gate opened", Toast.LENGTH_LONG).show()
                // On success the screen closes through the exit listener; on error it stays open,
                // so the button can be pressed again.
                btnExit.performClick()
            },
            { error ->
                Log.e("CAS", "Error opening boom gate: $error")
                Toast.makeText(this, "Error opening boom gate", Toast.LENGTH_LONG).show()
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                // The !! throws if no user is set when Volley builds the headers.
                headers["Authorization"] = "Bearer " + State.user!!.getJWT()
                return headers
            }
        }

        // Send the request
        val queue = (application as CAS).requestQueue
        queue.add(jsonObjReq)
    }
}
