/*
 * Lets a gate user type up to three trailer registrations by hand and check them against the
 * trailers expected for a vehicle access log, then report the outcome to the server. onCreate
 * reads the log id, registration JSON, direction and a comma-separated expected-trailer list from
 * the intent, and rejects missing or invalid input by opening the Result screen. Each entry
 * field's watcher accepts an exact match not yet entered, locks that field and calls
 * checkRegistration. That method reveals Submit once the count of matches reaches the expected
 * count. Submit posts to the server and moves to VerifySchedule, while Log Problem posts a
 * mismatch report; both send request errors through handleError.
 */
package za.co.minevel.cas.ui.gate

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

import za.co.minevel.cas.CAS
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.helper.EnhancedToast
import za.co.minevel.cas.helper.Util
import za.co.minevel.cas.network.API
import za.co.minevel.cas.ui.views.Result

class TrailerManualInput : AppCompatActivity() {
    private val txtStatus: TextView by lazy { findViewById(R.id.txtStatus) }
    private val btnSubmit: Button by lazy { findViewById(R.id.btnSubmit) }
    private val btnBack: Button by lazy { findViewById(R.id.btnBack) }
    private val btnLogProblem: Button by lazy { findViewById(R.id.btnLogProblem) }
    private val edtTrailer1: EditText by lazy { findViewById(R.id.edtTrailer1) }
    private val edtTrailer2: EditText by lazy { findViewById(R.id.edtTrailer2) }
    private val edtTrailer3: EditText by lazy { findViewById(R.id.edtTrailer3) }

    private val imgTrailer1: ImageView by lazy { findViewById(R.id.imgTrailer1) }
    private val imgTrailer2: ImageView by lazy { findViewById(R.id.imgTrailer2) }
    private val imgTrailer3: ImageView by lazy { findViewById(R.id.imgTrailer3) }

    private val form1 : LinearLayout by lazy { findViewById(R.id.form1) }
    private val form2 : LinearLayout by lazy { findViewById(R.id.form2) }
    private val form3 : LinearLayout by lazy { findViewById(R.id.form3) }
    /**
     * Zero means no log id was passed, and onCreate treats that as an error.
     */
    private var logId: Int = 0
    private var registration: JSONObject? = null
    /**
     * Expected trailers parsed from trailerCsv; its size sets how many matches are needed.
     */
    private var trailers: MutableList<String> = mutableListOf<String>()
    /**
     * Registrations already matched, so the same registration typed into a second field is not
     * counted twice.
     */
    private val scannedTrailers: MutableList<String> = mutableListOf<String>()
    /**
     * Always grows together with scannedTrailers, so it equals that list's size.
     */
    private var trailersScanned: Int = 0
    private var trailersToScan: Int = 0
    private var direction = ""
    private var trailerCsv: String = ""
    /**
     * Counts request failures that were only shown as a toast; handleError uses it to decide when
     * to give up.
     */
    private var failCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trailer_manual_input)
        // The back gesture does the same as btnBack: it reopens TrailerScan with the same extras
        // so scanning can resume there.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val trailer = Intent(this@TrailerManualInput, TrailerScan::class.java)
                trailer.putExtra("logId", logId)
                trailer.putExtra("registration", registration.toString())
                trailer.putExtra("direction", direction)
                trailer.putExtra("trailerCsv", trailerCsv)
                startActivity(trailer)
                finish()
            }
        })
        // For example, "ABC123,DEF456" gives two expected trailers and "ABC123" gives one. An
        // absent or empty value leaves trailersToScan at 0, which the check below rejects.
        if (intent.hasExtra("trailerCsv")) {
            trailerCsv = intent.getStringExtra("trailerCsv").toString()
            if(trailerCsv != ""){
                if(trailerCsv.contains(",")){
                    trailers = trailerCsv.split(",").toMutableList()
                    trailersToScan = trailers.size
                } else {
                    trailersToScan = 1
                    trailers.add(trailerCsv)
                }

            }

        }
        if (intent.hasExtra("logId")) {
            logId = intent.getIntExtra("logId", 0)
        }
        if (intent.hasExtra("direction")) {
            direction = intent.getStringExtra("direction")!!
        }

        if (intent.hasExtra("registration")) {
            registration = JSONObject(intent.getStringExtra("registration")!!)
        }
        Log.e("CAS", "Trailer Scan logId: $logId, direction: $direction, trailerCsv: $trailerCsv")
        // Validation runs before any listener is attached, and the return stops the rest of setup
        // for a finishing activity.
        if(logId == 0 || registration == null || trailersToScan == 0 ){
            val result = Intent(this, Result::class.java)
            result.putExtra("state", "error")
            result.putExtra("message", "Trailer Scan Error")
            result.putExtra("messageDetails", "Missing logId, registration or trailer_csv")
            startActivity(result)
            finish()
            return
        }
        // The direction becomes a URL path segment in both requests, so only "in" and "out" are
        // let through.
        if(direction != "in" && direction != "out"){
            val result = Intent(this, Result::class.java)
            result.putExtra("state", "error")
            result.putExtra("message", "Trailer Scan Error")
            result.putExtra("messageDetails", "Invalid direction")
            startActivity(result)
            finish()
            return
        }
        // INVISIBLE hides unused forms but keeps their layout space. Counts of three or more leave
        // all three forms showing.
        when (trailersToScan) {
            1 -> {
                form2.visibility = View.INVISIBLE
                form3.visibility = View.INVISIBLE
            }
            2 -> {
                form3.visibility = View.INVISIBLE
            }
        }
        Log.d("CAS", "Trailers to scan: $trailers")
        // Starts as "0 of N" and is refreshed by checkRegistration after each match.
        txtStatus.text = getString(R.string.trailers_scanned_of,trailersScanned,trailersToScan)
        btnBack.setOnClickListener {
            val trailer = Intent(this@TrailerManualInput, TrailerScan::class.java)
            trailer.putExtra("logId", logId)
            trailer.putExtra("registration", registration.toString())
            trailer.putExtra("direction", direction)
            trailer.putExtra("trailerCsv", trailerCsv)
            startActivity(trailer)
            finish()
        }
        edtTrailer1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
            // Matching only starts at four characters and needs an exact, case-sensitive match.
            // For example, with "ABC123" expected, "ABC1" does nothing. "ABC123" raises the count,
            // and disabling the field stops later edits from changing the accepted value.
            override fun afterTextChanged(s: Editable) {
                if (s.length >= 4) {
                    val reg = s.toString()
                    if (trailers.contains(reg) && !scannedTrailers.contains(reg)) {
                        trailersScanned++
                        scannedTrailers.add(reg)
                        edtTrailer1.isEnabled = false
                        checkRegistration(imgTrailer1)
                    }
                }
            }
        })
        edtTrailer2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
            // Same rule as the first field, marking the second image.
            override fun afterTextChanged(s: Editable) {
                if (s.length >= 4) {
                    val reg = s.toString()
                    if (trailers.contains(reg) && !scannedTrailers.contains(reg)) {
                        trailersScanned++
                        scannedTrailers.add(reg)
                        edtTrailer2.isEnabled = false
                        checkRegistration(imgTrailer2)
                    }
                }
            }
        })
        edtTrailer3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
            // Same rule as the first field, marking the third image.
            override fun afterTextChanged(s: Editable) {
                if (s.length >= 4) {
                    val reg = s.toString()
                    if (trailers.contains(reg) && !scannedTrailers.contains(reg)) {
                        trailersScanned++
                        scannedTrailers.add(reg)
                        edtTrailer3.isEnabled = false
                        checkRegistration(imgTrailer3)
                    }
                }
            }
        })
        // Hidden until checkRegistration sees every expected trailer matched.
        btnSubmit.visibility = View.INVISIBLE
        btnSubmit.setOnClickListener {
            // Disabling stops repeated taps from queuing duplicate posts; handleError re-enables
            // the button after a failure.
            btnSubmit.isEnabled = false
            submit()
        }
        btnLogProblem.setOnClickListener {
            // Confirming runs submitFailed; cancelling does nothing.
            Util().showConfirmationDialog(this,
                { submitFailed() },
                { },
                "Trailer Mismatch",
                "Are you sure you want to submit a trailer mismatch ?")

        }
    }

    /**
     * Shows the new count, ticks the given field's image, and once every trailer is matched swaps
     * Log Problem for Submit. For example, after the second match of two the status reads 2 of 2
     * and Submit appears.
     */
    private fun checkRegistration(imgTrailer: ImageView){
        txtStatus.text = getString(R.string.trailers_scanned_of,trailersScanned,trailersToScan)
        imgTrailer.setImageResource(R.drawable.success)
        if(trailersScanned == trailersToScan){
            btnSubmit.isEnabled = true
            btnSubmit.visibility = View.VISIBLE
            btnLogProblem.isEnabled = false
            btnLogProblem.visibility = View.INVISIBLE
        }

    }

    /**
     * Delegates straight to submitData.
     */
    private fun submit() {
        submitData()
    }

    private fun submitData() {
        Log.d("CAS", "Submitting...")
        // For example, logId 42 and direction "in" give
        // ".../api/v1/vehicle-access/42/trailers/in".
        val url = "${Config.BASE_URL}api/v1/vehicle-access/$logId/trailers/$direction"

        // Request body as a JSON object
        var json = JSONObject()
        try {
            // Sends the expected list in its original order rather than the typed list. Submit
            // only appears once the number of matched entries reaches the expected count.
            json.put("trailers_scanned",trailers.joinToString(","))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Request a JSON response from the provided URL
        val jsonObjReq = object : JsonObjectRequest(
            Method.POST, url, json,
            Response.Listener<JSONObject> { response ->
                Log.d("CAS", "CHECK IN Response: $response")

                // On success, passes the same log, registration and direction on to
                // VerifySchedule.
                val verifySchedule = Intent(this@TrailerManualInput, VerifySchedule::class.java)
                verifySchedule.putExtra("logId", logId)
                verifySchedule.putExtra("registration", registration.toString())
                verifySchedule.putExtra("direction", direction)
                verifySchedule.putExtra("trailerCsv", trailers.joinToString(","))
                startActivity(verifySchedule)
                finish()
            },
            Response.ErrorListener { error ->
                Log.e("CAS", "Error: $error")
                // decodeError turns the Volley error into a message and details pair, which goes
                // to handleError.
                API().decodeError(error) { message, messageDetails -> handleError(message, messageDetails) }
            }
        ){
            // The bearer token from Util.getToken and the JSON content type are attached to every
            // call of this request.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json"
                params["Authorization"] = "Bearer " + Util.getToken(this@TrailerManualInput)
                return params
            }
        }

        // Add the request to the RequestQueue
        val queue = (application as CAS).requestQueue
        // The request runs on the application-wide queue held by CAS; the listeners fire later on
        // the main thread.
        queue.add(jsonObjReq)
    }

    /**
     * Reports a mismatch between the scanned and the expected trailers.
     */
    internal fun submitFailed() {
        Log.d("CAS:TrailerScan", "Submitting failed verification...")
        // Unlike submitData, the direction comes before the final path segment here.
        val url = "${Config.BASE_URL}api/v1/vehicle-access/$logId/$direction/trailer-mismatch"

        // Request body as a JSON object
        var json = JSONObject()
        try {
            // The scanned list may be shorter than the expected one, since this is reachable
            // before all trailers match; both are comma-joined.
            json.put("scanned_trailers",scannedTrailers.joinToString(","))
            json.put("expected_trailers",trailers.joinToString(","))
            // The location comes from the shared State object, not from this activity.
            json.put("gps_lat",State.gpsLat.toString())
            json.put("gps_long",State.gpsLong.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.d("CAS", "JSON: $json")
        // Request a JSON response from the provided URL
        val jsonObjReq = object : JsonObjectRequest(
            Method.POST, url, json,
            Response.Listener<JSONObject> { response ->
                Log.d("CAS", "CHECK $direction Response: $response")

                // A successful report still ends on an error-state Result screen, because the
                // check failed. With org.json, getString throws if the response has no "message"
                // field.
                val result = Intent(this@TrailerManualInput, Result::class.java)
                result.putExtra("state", "error")
                result.putExtra("message", "Failed trailer check")
                result.putExtra("messageDetails", response.getString("message"))
                startActivity(result)
                finish()

            },
            Response.ErrorListener { error ->
                Log.e("CAS", "Error: $error")
                // Failures go through the same retry count as submitData.
                API().decodeError(error) { message, messageDetails -> handleError(message, messageDetails) }
            }
        ){
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json"
                params["Authorization"] = "Bearer " + Util.getToken(this@TrailerManualInput)
                return params
            }
        }

        // Add the request to the RequestQueue
        val queue = (application as CAS).requestQueue
        queue.add(jsonObjReq)
    }
    /**
     * The first three failures only toast and re-enable Submit for a retry, raising failCount from
     * 0 to 3. The fourth failure opens Result with the decoded details and finishes the activity.
     */
    internal fun handleError(message: String, messageDetails: String ){
        btnSubmit.isEnabled = true
        if (failCount < 3) {
            failCount++
            EnhancedToast.showError(this, "Error: $message")
        }else{
            val result = Intent(this, Result::class.java)
            result.putExtra("state", "error")
            result.putExtra("message", message )
            result.putExtra("messageDetails", messageDetails)
            startActivity(result)
            finish()
        }
    }
}
