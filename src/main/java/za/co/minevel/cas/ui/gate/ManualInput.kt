/*
 * Records vehicle access from a typed registration, and holds postVehicleAccess, the POST shared
 * by this screen and GateOut. The screen builds a small JSON of registration, device imei and GPS.
 * The request's listeners route the answer: success opens TrailerScan and closes the caller, and a
 * Volley error opens Result and closes it. A success body that can't be read enables the button
 * again, so the guard can retry.
 */
package za.co.minevel.cas.ui.gate

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONException
import org.json.JSONObject
import za.co.minevel.cas.CAS
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.ui.views.Result
import java.time.Instant

/**
 * Checks a typed vehicle registration in, or out for direction "out", when the disc can't be
 * scanned.
 */
class ManualInput : AppCompatActivity() {
    private val edtRegistration by lazy { findViewById<EditText>(R.id.edtRegistration) }
    private val btnSubmit by lazy { findViewById<Button>(R.id.btnSubmit) }
    private val btnBack by lazy { findViewById<Button>(R.id.btnBack) }
    /**
     * Taken when the activity is built and reused on every submit, so a retry reports the first
     * start time.
     */
    private val started = Instant.now().toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual_input)
        // Any value other than "out", including a missing extra, counts as a check-in.
        val direction = if (intent.getStringExtra("direction") == "out") "out" else "in"

        btnSubmit.setOnClickListener {
            val json = JSONObject()
            json.put("registration", edtRegistration.text.toString())
            json.put("imei", State.device!!.imei)
            json.put("gps_lat", State.gpsLat.toString())
            json.put("gps_long", State.gpsLong.toString())
            // The key follows the direction, for example access_out_started_at for a check-out.
            json.put("access_${direction}_started_at", started)
            postVehicleAccess(json, direction, btnSubmit)
        }
        btnBack.setOnClickListener {
            finish()
        }
    }
}

/**
 * Posts a check-in, or a check-out for direction "out", then opens TrailerScan with the log and
 * its trailers as GateIn does. Errors open Result. [button] stays disabled while the request runs,
 * and is enabled again if the answer can't be read. Used by ManualInput and GateOut.
 */
internal fun AppCompatActivity.postVehicleAccess(json: JSONObject, direction: String, button: Button) {
    button.isEnabled = false
    Log.d("CAS", "JSON: $json")
    // A check-in posts to api/v1/vehicle-access and a check-out to
    // api/v1/vehicle-access/check-out, so BASE_URL needs its trailing slash.
    val url = "${Config.BASE_URL}api/v1/vehicle-access" + if (direction == "out") "/check-out" else ""
    val request = object : JsonObjectRequest(
        Method.POST, url, json,
        Response.Listener { response ->
            Log.d("CAS", "CHECK $direction Response: $response")
            try {
                val registration = response.getJSONObject("registration")
                startActivity(Intent(this, TrailerScan::class.java)
                    .putExtra("logId", response.getJSONObject("log").getInt("id"))
                    .putExtra("registration", registration.toString())
                    .putExtra("trailerCsv", registration.getString("trailer_csv"))
                    .putExtra("direction", direction))
                finish()
            } catch (e: JSONException) {
                e.printStackTrace()
                button.isEnabled = true
            }
        },
        Response.ErrorListener { error ->
            Log.e("CAS", "Error: $error")
            // A timeout or connection failure has no networkResponse. A body that is not JSON,
            // such as an HTML proxy page, falls back to an empty object and so to "Unknown error
            // occurred".
            val data = error.networkResponse?.data
            startActivity(Intent(this, Result::class.java)
                .putExtra("state", "error")
                .putExtra("message", if (direction == "out") "Check Out Error" else "Check In Error")
                .putExtra("messageDetails", if (data == null) "No network response"
                    else (try { JSONObject(String(data)) } catch (e: JSONException) { JSONObject() })
                        .optString("message", "Unknown error occurred")))
            finish()
        }
    ) {
        // Each request carries the user's JWT, so State.user must be set before any submit.
        override fun getHeaders() = hashMapOf("Authorization" to "Bearer ${State.user!!.getJWT()}")
    }
    (application as CAS).requestQueue.add(request)
}
