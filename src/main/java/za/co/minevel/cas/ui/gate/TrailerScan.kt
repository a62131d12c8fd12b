/*
 * Checks a vehicle's trailers at the gate by scanning their license disks against an expected list
 * from the caller, then reports the result to the server. onCreate reads logId, direction,
 * registration and a comma-separated trailer list from the intent. If any is missing, or direction
 * is not "in" or "out", it sends the user to the Result screen. Each scan returns through
 * barcodeLauncher into checkRegistration, which updates the counters and the three trailer slots
 * and shows Submit once every expected trailer is matched. Submit posts to the trailers endpoint
 * and moves on to VerifySchedule, while Log Problem posts a mismatch report instead; both use
 * handleError and its shared failure counter.
 */
package za.co.minevel.cas.ui.gate

import android.app.Activity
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
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject
import za.co.minevel.cas.CAS
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.helper.EnhancedToast
import za.co.minevel.cas.helper.SAVehicleLicense
import za.co.minevel.cas.helper.Util
import za.co.minevel.cas.network.API
import za.co.minevel.cas.scan.ScanWrapper
import za.co.minevel.cas.ui.views.Result

class TrailerScan : AppCompatActivity() {
    private val txtStatus: TextView by lazy { findViewById(R.id.txtStatus) }
    private val btnSubmit: Button by lazy { findViewById(R.id.btnSubmit) }
    private val btnScan: Button by lazy { findViewById(R.id.btnScan) }
    private val btnBack: Button by lazy { findViewById(R.id.btnBack) }
    private val btnManualInput: Button by lazy { findViewById(R.id.btnManualEntry) }
    private val btnLogProblem: Button by lazy { findViewById(R.id.btnLogProblem) }
    /**
     * A logId of 0 means none was supplied, and onCreate treats it as missing.
     */
    private var logId: Int = 0
    private var registration: JSONObject? = null
    private val txtTrailer1: TextView by lazy { findViewById(R.id.txtTrailer1) }
    private val txtTrailer2: TextView by lazy { findViewById(R.id.txtTrailer2) }
    private val txtTrailer3: TextView by lazy { findViewById(R.id.txtTrailer3) }
    private val imgTrailer1: ImageView by lazy { findViewById(R.id.imgTrailer1) }
    private val imgTrailer2: ImageView by lazy { findViewById(R.id.imgTrailer2) }
    private val imgTrailer3: ImageView by lazy { findViewById(R.id.imgTrailer3) }
    /**
     * trailersToScan is the size of the expected list; trailersScanned counts distinct matching
     * scans and picks which of the three slots is filled next.
     */
    private var trailersToScan: Int = 0
    private var trailersScanned: Int = 0
    private var trailers: MutableList<String> = mutableListOf()
    /**
     * Holds registrations already accepted, so scanning the same disk again is rejected rather
     * than counted twice.
     */
    private var scannedTrailers: MutableList<String> = mutableListOf()
    private var direction: String = ""
    private var trailerCsv: String = ""
    private lateinit var barcodeLauncher: ActivityResultLauncher<Intent>
    /**
     * Counts request failures from both submitData and submitFailed for this screen instance.
     */
    private var failCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trailer_scan)

        // The system back gesture does the same as btnBack: it opens Direction and finishes this
        // screen, so it does not stay on the stack.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val intent = Intent(this@TrailerScan, Direction::class.java)
                startActivity(intent)
                finish()
            }
        })

        // Example: "ABC123GP,XYZ789GP" splits into two trailers, so trailersToScan is 2. A value
        // with no comma becomes a single trailer. An empty string leaves trailersToScan at 0,
        // which the check below turns into the error screen. Entries are not trimmed, so later
        // matching compares exact strings.
        if (intent.hasExtra("trailerCsv")) {
            this.trailerCsv = intent.getStringExtra("trailerCsv").toString()
            if (this.trailerCsv != "") {
                if (this.trailerCsv.contains(",")) {
                    this.trailers = trailerCsv.split(",").toMutableList()
                    trailersToScan = trailers.size
                } else {
                    trailersToScan = 1
                    trailers.add(trailerCsv)
                }
            }
        }
        if (intent.hasExtra("logId")) {
            this.logId = intent.getIntExtra("logId", 0)
        }
        if (intent.hasExtra("direction")) {
            this.direction = intent.getStringExtra("direction")!!
        }
        if (intent.hasExtra("registration")) {
            this.registration = JSONObject(intent.getStringExtra("registration")!!)
        }

        Log.e("CAS", "Trailer Scan logId: $logId, direction: $direction, trailerCsv: $trailerCsv")

        // Each early exit opens Result, finishes and returns, so none of the view setup or
        // launcher registration below runs.
        if (logId == 0 || registration == null || trailersToScan == 0) {
            val intent = Intent(this, Result::class.java)
            intent.putExtra("state", "error")
            intent.putExtra("message", "Trailer Scan Error")
            intent.putExtra("messageDetails", "Missing logId, registration or trailer_csv")
            startActivity(intent)
            finish()
            return
        }
        if (direction != "in" && direction != "out") {
            val intent = Intent(this, Result::class.java)
            intent.putExtra("state", "error")
            intent.putExtra("message", "Trailer Scan Error")
            intent.putExtra("messageDetails", "Invalid direction")
            startActivity(intent)
            finish()
            return
        }

        // The layout has three slots. With one expected trailer, slots 2 and 3 are hidden; with
        // two, only slot 3 is hidden. INVISIBLE keeps their space in the layout.
        if (this.trailersToScan == 1) {
            txtTrailer2.visibility = View.INVISIBLE
            imgTrailer2.visibility = View.INVISIBLE
            txtTrailer3.visibility = View.INVISIBLE
            imgTrailer3.visibility = View.INVISIBLE

        } else if (this.trailersToScan == 2) {
            txtTrailer3.visibility = View.INVISIBLE
            imgTrailer3.visibility = View.INVISIBLE
        }

        Log.d("CAS", "Trailers to scan: $trailers")
        txtStatus.text = getString(R.string.trailers_scanned_of, trailersScanned, trailersToScan)

        // registerForActivityResult has to be called while the activity is being created, before
        // it starts, so it is registered here and not in the scan button's handler. A cancelled
        // scan, or one without a "barcode" extra, is ignored.
        barcodeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            if (result?.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                val scannedBarcode = data?.getStringExtra("barcode")
                if (scannedBarcode != null) {
                    checkRegistration(scannedBarcode)
                }
            }
        }

        btnBack.setOnClickListener {
            val intent = Intent(this, Direction::class.java)
            startActivity(intent)
            finish()
        }

        btnScan.setOnClickListener {
            // The "trailer" scan type is passed to ScanWrapper, and its result comes back through
            // barcodeLauncher.
            val intent  = Intent(this, ScanWrapper::class.java)
            intent.putExtra("scanType", "trailer")
            barcodeLauncher.launch(intent)
        }

        btnManualInput.setOnClickListener {
            // Manual entry gets the same extras this screen received, and this screen finishes, so
            // the manual screen takes over the flow.
            val intent = Intent(this, TrailerManualInput::class.java)
            intent.putExtra("logId", this.logId)
            intent.putExtra("registration", this.registration.toString())
            intent.putExtra("trailerCsv", this.trailerCsv)
            intent.putExtra("direction", this.direction)
            startActivity(intent)
            finish()
        }

        // Submit stays hidden until checkRegistration has matched every expected trailer.
        btnSubmit.visibility = View.INVISIBLE

        btnSubmit.setOnClickListener {
            // Disabling the button first stops a double tap from queuing two requests; handleError
            // enables it again after a failure.
            btnSubmit.isEnabled = false
            submit()
        }

        btnLogProblem.setOnClickListener {
            // Confirming sends the mismatch report; the empty second lambda makes cancel do
            // nothing.
            Util().showConfirmationDialog(this,
                {
                    submitFailed()
                },
                {},
                "Trailer Mismatch",
                    "Are you sure you want to submit a trailer mismatch ?")
        }
    }
    private fun checkRegistration(scannedBarcode: String){
        // SAVehicleLicense decodes the scanned barcode. A null vehicleRegistration means it could
        // not be read as a license disk, and nothing is counted.
        val licenseDisk = SAVehicleLicense(scannedBarcode)
        if (licenseDisk.vehicleRegistration == null) {
            EnhancedToast.showError(this, "Invalid License Disk")
            return
        }
        val reg = licenseDisk.vehicleRegistration
        // A scan counts only if its registration is expected and not yet accepted. Example with
        // expected [A, B]: scanning A gives 1 of 2 and fills slot 1. Scanning A again shows the
        // "not expected" message. Scanning B then gives 2 of 2.
        if (this.trailers.contains(reg) && !this.scannedTrailers.contains(reg)) {
            this.trailersScanned++
            if (reg != null) {
                this.scannedTrailers.add(reg)
            }
            txtStatus.text = getString(R.string.trailers_scanned_of, trailersScanned, trailersToScan)
            // Slots fill in scan order, not CSV order, so slot 1 shows whichever trailer was
            // matched first.
            when (this.trailersScanned) {
                1 -> {
                    txtTrailer1.text = reg
                    imgTrailer1.setImageResource(R.drawable.success)
                }
                2 -> {
                    txtTrailer2.text = reg
                    imgTrailer2.setImageResource(R.drawable.success)
                }
                3 -> {
                    txtTrailer3.text = reg
                    imgTrailer3.setImageResource(R.drawable.success)
                }
            }
            // When the count reaches the expected total, scanning, manual entry and mismatch
            // reporting are hidden and only Submit remains.
            if (this.trailersScanned == this.trailersToScan) {
                btnSubmit.isEnabled = true
                btnSubmit.visibility = View.VISIBLE
                btnScan.isEnabled = false
                btnScan.visibility = View.INVISIBLE
                btnLogProblem.isEnabled = false
                btnLogProblem.visibility = View.INVISIBLE
                btnManualInput.visibility = View.INVISIBLE
            }
        } else {
            EnhancedToast.showTrailerMessage(this, "Trailer: $reg not expected here", true)
        }
    }
    private fun submit(){
        // send check-in request to api
        submitData()
    }
    private fun submitData(){
        Log.d("CAS", "Submitting...")
        // The path uses logId and direction; for example, log 42 going in posts to
        // .../vehicle-access/42/trailers/in.
        val url = "${Config.BASE_URL}api/v1/vehicle-access/${this.logId}/trailers/$direction"
        val json = JSONObject()
        try {
            // The body sends the expected list joined back into CSV. Submit can only be reached
            // after every entry has been matched.
            json.put("trailers_scanned", this.trailers.joinToString(","))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val jsonObjReq: JsonObjectRequest = object : JsonObjectRequest(

            Method.POST, url, json,
            Response.Listener { response: JSONObject ->
                Log.d("CAS", "CHECK IN Response: $response")
                // On success, VerifySchedule receives the same logId, registration and direction,
                // plus the trailer CSV, and this screen finishes.
                val intent = Intent(this, VerifySchedule::class.java)
                intent.putExtra("logId", this.logId)
                intent.putExtra("registration", this.registration.toString())
                intent.putExtra("direction", this.direction)
                intent.putExtra("trailerCsv", this.trailers.joinToString(","))
                startActivity(intent)
                finish()
            },
            Response.ErrorListener { error ->
                Log.e("CAS", "Error: $error")
                // API.decodeError turns the Volley error into a message and details, which it
                // passes to handleError.
                API().decodeError(error) { message, messageDetails -> handleError(message, messageDetails) }

            }

        ) {
            // Each request sends the stored token as a bearer Authorization header, and no other
            // headers are set.
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = "Bearer " + Util.getToken(this@TrailerScan)
                return headers
            }

        }
        // Each submit goes on the app's one Volley queue.
        val queue: RequestQueue = (application as CAS).requestQueue
        queue.add(jsonObjReq)
    }

    internal fun submitFailed(){
        // send failed submission to api
        Log.d("CAS:TrailerScan", "Submitting failed verification...")
        // In this path the direction comes before the trailer-mismatch segment, unlike the path in
        // submitData.
        val url = "${Config.BASE_URL}api/v1/vehicle-access/${this.logId}/$direction/trailer-mismatch"
        val json = JSONObject()
        try {
            // The report lists both the trailers matched so far and the ones expected, plus the
            // current GPS position from State, all as strings.
            json.put("scanned_trailers", this.scannedTrailers.joinToString(","))
            json.put("expected_trailers", this.trailers.joinToString(","))
            json.put("gps_lat", State.gpsLat.toString())
            json.put("gps_long", State.gpsLong.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.d("CAS", "JSON: $json")


        val jsonObjReq: JsonObjectRequest = object : JsonObjectRequest(

            Method.POST, url, json,
            Response.Listener { response: JSONObject ->
                Log.d("CAS", "CHECK $direction Response: $response")
                // Even a successful mismatch report ends on the Result screen in the error state,
                // with the server's "message" field as the details.
                val intent = Intent(this, Result::class.java)
                intent.putExtra("state", "error")
                intent.putExtra("message", "Failed trailer check")
                intent.putExtra("messageDetails", response.getString("message"))
                startActivity(intent)
                finish()
            },
            Response.ErrorListener { error ->
                Log.e("CAS", "Error: $error")
                API().decodeError(error) { message, messageDetails -> handleError(message, messageDetails) }
            }

        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = "Bearer " + Util.getToken(this@TrailerScan)
                return headers
            }

        }
        val queue: RequestQueue = (application as CAS).requestQueue
        queue.add(jsonObjReq)
    }

    internal fun handleError(message: String, messageDetails: String) {
        // Handle error
        btnSubmit.isEnabled = true
        // Worked trace: the first three failures each show a toast and raise failCount from 0 up
        // to 3. The fourth failure finds 3, so it opens Result with the decoded message and
        // details and finishes.
        if (this.failCount < 3) {
            this.failCount++
            EnhancedToast.showError(this, "Error: $message")
        } else {
            val intent = Intent(this, Result::class.java)
            intent.putExtra("state", "error")
            intent.putExtra("message", message)
            intent.putExtra("messageDetails", messageDetails)
            startActivity(intent)
            finish()
        }
    }
}
