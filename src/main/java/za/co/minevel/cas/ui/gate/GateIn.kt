/*
 * Runs the vehicle check-in at the gate. On start it opens the scanner for a licence disk and
 * shows the vehicle it decodes. A tap on Check In posts the vehicle to the server, then opens the
 * trailer scan or an error result screen. The barcode goes from the launcher callback into
 * checkRegistration, which keeps the raw text in scannedBarcode; checkIn parses that text again
 * and passes the built JSON to makeRequest. scanStarted is set once, when the activity object is
 * created, and feeds both the time on screen and the request, so scanning again does not reset it.
 */
package za.co.minevel.cas.ui.gate

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONException
import org.json.JSONObject
import za.co.minevel.cas.CAS
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.helper.SAVehicleLicense
import za.co.minevel.cas.helper.Util
import za.co.minevel.cas.scan.ScanWrapper
import za.co.minevel.cas.ui.views.Result
import java.time.Instant

class GateIn : AppCompatActivity() {
    private val btnBack by lazy { findViewById<Button>(R.id.btnBack) }
    private val txtMessage by lazy { findViewById<TextView>(R.id.txtMessage) }
    private val txtColour by lazy { findViewById<TextView>(R.id.txtColour) }
    private val txtMake by lazy { findViewById<TextView>(R.id.txtMake) }
    private val txtModel by lazy { findViewById<TextView>(R.id.txtModel) }
    private val txtCheckedIn by lazy { findViewById<TextView>(R.id.txtCheckedIn) }
    private val txtHeader by lazy { findViewById<TextView>(R.id.txtHeading) }
    private val imageArrow by lazy { findViewById<ImageView>(R.id.imgArrow) }
    private val btnCheckIn by lazy { findViewById<Button>(R.id.btnCheckIn) }
    /**
     * Instant.toString gives an ISO 8601 UTC string ending in "Z". It is captured at construction,
     * so it records when this screen opened, not when a barcode was read.
     */
    private val scanStarted = Instant.now().toString()
    private lateinit var barcodeLauncher: ActivityResultLauncher<Intent>
    /**
     * Empty until checkRegistration accepts a disk; checkIn reads it instead of keeping a parsed
     * SAVehicleLicense.
     */
    private var scannedBarcode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gate_in_access)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        // The login check comes before the launcher is registered and before any scan starts, so a
        // logged-out user never reaches the scanner.
        if (!Util().checkLoggedIn()) {
            finish()
            return
        }

        barcodeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                // Only RESULT_OK with a "barcode" extra moves on. RESULT_OK without that extra
                // leaves the screen as it is, and any other result code, such as a cancelled scan,
                // closes this activity.
                val data: Intent? = result.data
                val barcode = data?.getStringExtra("barcode")
                if (barcode != null) {
                    checkRegistration(barcode)
                }
            } else {
                finish()
            }
        }

        // The first scan starts straight from onCreate, so the user sees the scanner before this
        // layout.
        val scanIntent = Intent(this, ScanWrapper::class.java)
        scanIntent.putExtra("scanType", "vehicle")
        scanIntent.putExtra("direction", "in")
        barcodeLauncher.launch(scanIntent)

        btnCheckIn.setOnClickListener {
            // Disabled while the request runs, so a second tap posts no second check-in.
            btnCheckIn.isEnabled = false
            checkIn()
        }

        btnBack.setOnClickListener {
            finish()
        }

        // The arrow starts a new scan with the same extras. checkRegistration hides it once a
        // valid disk is shown.
        imageArrow.setOnClickListener {
            Log.d("CAS", "Current UTC time in ISO 8601 format: $scanStarted")

            val scanIntent = Intent(this, ScanWrapper::class.java)
            scanIntent.putExtra("scanType", "vehicle")
            scanIntent.putExtra("direction", "in")
            barcodeLauncher.launch(scanIntent)
        }
    }

    /**
     * Parses the stored barcode again and builds the request body from the disk fields, the device
     * IMEI, the current GPS position and scanStarted. It sends only when the registration is not
     * the empty string.
     */
    private fun checkIn() {
        val licenceDisk = SAVehicleLicense(scannedBarcode)
        if (licenceDisk.vehicleRegistration != "") {
            val json = JSONObject()

            try {
                json.put("registration", licenceDisk.vehicleRegistration)
                json.put("license_expiry", licenceDisk.licenseExpiry)
                json.put("make", licenceDisk.vehicleMake)
                json.put("model", licenceDisk.vehicleModel)
                json.put("colour", licenceDisk.vehicleColour)
                json.put("imei", State.device!!.imei)

                json.put("vin", licenceDisk.vehicleVin)

                // GPS values go out as strings through toString, not as JSON numbers.
                json.put("gps_lat", State.gpsLat.toString())
                json.put("gps_long", State.gpsLong.toString())
                json.put("access_in_started_at", scanStarted)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Log.d("CAS", "JSON: $json")
            Log.d("CAS", "Checking registration for ${licenceDisk.vehicleRegistration}")
            makeRequest(json)
        }
    }


    /**
     * A null registration means the barcode is not a readable disk. The user then gets an error
     * Result screen and this activity closes. Otherwise the layout switches from scan mode to
     * confirm mode: Check In is shown, and the arrow and heading are hidden.
     */
    private fun checkRegistration(barcode: String) {
        val licenceDisk = SAVehicleLicense(barcode)
        if (licenceDisk.vehicleRegistration == null) {
            val intent = Intent(this, Result::class.java)
            intent.putExtra("state", "error")
            intent.putExtra("message", "Invalid License Disk")
            intent.putExtra("messageDetails", "Expected a valid South African vehicle license disk barcode")
            startActivity(intent)
            finish()
        } else {
            scannedBarcode = barcode
            btnCheckIn.visibility = View.VISIBLE
            imageArrow.visibility = View.GONE
            txtHeader.visibility = View.GONE
            val reg = licenceDisk.vehicleRegistration
            // R.string.checking_in is formatted with the registration as its argument.
            txtMessage.text = getString(R.string.checking_in, reg)
            txtColour.text = licenceDisk.vehicleColour
            txtMake.text = licenceDisk.vehicleMake
            txtModel.text = licenceDisk.vehicleModel
            // This shows the time the activity was created, the same value sent later as
            // access_in_started_at.
            txtCheckedIn.text = scanStarted
            Log.d("CAS", "Checking registration for $reg")
        }


    }


    /**
     * POSTs the JSON to the vehicle-access endpoint on the application's shared Volley queue, with
     * a bearer token header. Volley calls the listeners on the main thread, so they can touch
     * views and start activities directly. Success opens TrailerScan; any error opens Result and
     * closes this screen.
     */
    private fun makeRequest(json: JSONObject?) {
        Log.e("TAG", "Making request to server")
        // The path is joined with no separator, so BASE_URL must end with a slash.
        val url = "${Config.BASE_URL}api/v1/vehicle-access"
        // Prepare a new JsonObjectRequest
        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, json,
            Response.Listener { response ->
                Log.d("CAS", "CHECK IN Response: $response")
                try {
                    // Extract the log and registration objects
                    val log = response.getJSONObject("log")
                    // "log" with an integer "id", and "registration" with "trailer_csv", must all
                    // be present. A missing one throws JSONException, which is only printed, so
                    // the screen stays open with Check In enabled again for a retry.
                    val registration = response.getJSONObject("registration")

                    // Go to TrailerScan
                    val intent = Intent(this, TrailerScan::class.java)

                    // Pass the log ID
                    intent.putExtra("logId", log.getInt("id"))

                    // Pass the registration details
                    intent.putExtra("registration", registration.toString())  // Pass the full JSON object as string
                    // TrailerScan gets the whole registration object as a JSON string plus its
                    // trailer_csv value on its own, along with the log id and direction "in".
                    intent.putExtra("trailerCsv", registration.getString("trailer_csv"))  // Extract trailer CSV from registration
                    intent.putExtra("direction", "in")

                    startActivity(intent)
                    finish()

                } catch (e: JSONException) {
                    e.printStackTrace()
                    btnCheckIn.isEnabled = true
                }
            },
            Response.ErrorListener { error ->
                Log.e("CAS", "Error: $error")
                // The headline is always "Check In Error"; only the details change with the
                // failure.
                var message = "Check In Error"
                var messageDetails = ""


                // Details come from the body's "message" field, with a fallback text when that
                // field, or a JSON body, is absent. No response at all, for example a timeout or no
                // connection, shows "No network response".
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    error.networkResponse?.data?.let { data ->
                        val errorData = String(data, Charsets.UTF_8)
                        // A body that is not JSON, such as an HTML error page, becomes an empty
                        // object, so the details read "Unknown error occurred".
                        val errorJson = try { JSONObject(errorData) } catch (e: JSONException) { JSONObject() }
                        Log.e("Volley Error", "Error data: $errorData")
                        messageDetails = errorJson.optString("message", "Unknown error occurred")
                    }
                }else{
                    messageDetails = "No network response"
                }

                // Every error path, HTTP status errors included, ends here and closes this
                // activity, so a retry means scanning the disk again.
                val intent = Intent(this, Result::class.java)
                intent.putExtra("state", "error")
                intent.putExtra("message", message)
                intent.putExtra("messageDetails", messageDetails)
                startActivity(intent)
                finish()

            }
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                // Volley calls getHeaders when it runs the request, so the JWT is read from
                // State.user at send time.
                headers["Authorization"] = "Bearer ${State.user!!.getJWT()}"

                return headers
            }
        }

        // Get a RequestQueue
        val queue = (application as CAS).requestQueue

        // Add the request to the RequestQueue
        queue.add(jsonObjectRequest)
    }
}
