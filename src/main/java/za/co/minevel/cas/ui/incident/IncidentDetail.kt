/*
 * Shows one incident, picked by a slug from the launching intent, by fetching it and its related
 * records from the REST API under Config.BASE_URL with the logged-in user's bearer token. Each
 * resume clears the text fields and restarts the chain. The incident request feeds updateUI, which
 * starts either a vehicle-access or a registration lookup, plus requests for attachments and audit
 * history. The history response supplies ids whose update attachments are fetched in parallel
 * through coroutines and merged into one list. OkHttp callbacks run off the main thread, so view
 * changes are posted back with runOnUiThread or made inside lifecycleScope, and a bad slug, no
 * login or a failed main request sends the user to the Result screen.
 */
package za.co.minevel.cas.ui.incident

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.data.IncidentMedia
import za.co.minevel.cas.helper.IncidentAudioAdapter
import za.co.minevel.cas.helper.IncidentMediaImageAdapter
import za.co.minevel.cas.helper.IncidentUpdatedAttachmentAdapter
import za.co.minevel.cas.helper.IncidentVideoAdapter
import za.co.minevel.cas.ui.views.Result

/**
 * Activity that owns every request for one incident screen; all incident-specific state lives in
 * the fields below and is refilled on each load.
 */
class IncidentDetail : AppCompatActivity() {
    /**
     * Each view is looked up once, on first access, so none of these may be touched before
     * setContentView has run in onCreate.
     */
    private val txtHeading by lazy { findViewById<TextView>(R.id.txtHeading) }
    private val txtSubHeading by lazy { findViewById<TextView>(R.id.txtSubHeading) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progressBar) }
    private val txtCreatedDate by lazy { findViewById<TextView>(R.id.txtCreatedDate) }
    private val txtSubject by lazy { findViewById<TextView>(R.id.txtSubject) }
    private val txtOtherDetails by lazy { findViewById<TextView>(R.id.txtOtherDetails) }
    private val txtHistoryDetails by lazy { findViewById<TextView>(R.id.txtHistoryDetails) }
    private val btnEdit by lazy { findViewById<Button>(R.id.btnEdit) }
    private val btnExit by lazy { findViewById<Button>(R.id.btnExit) }
    /**
     * The three original-attachment lists, one per media category; they stay hidden until their
     * media response arrives.
     */
    private val mediaImageRecyclerView by lazy { findViewById<RecyclerView>(R.id.mediaImageRecyclerView) }
    private val mediaAudioRecyclerView by lazy { findViewById<RecyclerView>(R.id.mediaAudioRecyclerView) }
    private val mediaVideoRecyclerView by lazy { findViewById<RecyclerView>(R.id.mediaVideoRecyclerView) }
    /**
     * Rebuilt from scratch by each attachment response and then handed to a new adapter, so the
     * lists never mix results from two loads.
     */
    private var mediaImageMediaList: List<IncidentMedia> = emptyList()
    private var mediaAudioMediaList: List<IncidentMedia> = emptyList()
    private var mediaVideoMediaList: List<IncidentMedia> = emptyList()
    private val updatedMediaRecyclerView by lazy { findViewById<RecyclerView>(R.id.updatedMediaRecyclerView) }
    private lateinit var incidentImageAdapter: IncidentMediaImageAdapter
    private lateinit var incidentAudioAdapter: IncidentAudioAdapter
    private lateinit var incidentVideoAdapter: IncidentVideoAdapter
    /**
     * Assigned only when a response succeeds; each load creates fresh adapters rather than
     * updating old ones.
     */
    private lateinit var incidentUpdatedAttachmentAdapter: IncidentUpdatedAttachmentAdapter

    // ID of the loaded incident
    private var incidentId: Int = 0

    /**
     * Set once in onCreate from the intent and reused for the detail request and the edit screen;
     * a missing extra becomes the four-letter text "null".
     */
    private lateinit var slug: String
    /**
     * Every RecyclerView gets its own layout manager because one manager instance cannot be
     * attached to more than one RecyclerView.
     */
    private lateinit var layoutGridManager: RecyclerView.LayoutManager
    private lateinit var layoutAudioGridManager: RecyclerView.LayoutManager
    private lateinit var layoutVideoGridManager: RecyclerView.LayoutManager

    private lateinit var layoutUpdatedAttachmentGridManager: RecyclerView.LayoutManager

    /**
     * Parsed incident from the latest successful detail response; it is null between onResume and
     * that response, and the edit button reads it.
     */
    private var incident: JSONObject? = null
    /**
     * Merged attachments from every history entry, replaced as a whole by
     * updateMediaAttachedFiles.
     */
    private var mediaUpdatedMediaList: List<IncidentMedia> = mutableListOf()
    /**
     * Ids of the audit-log entries from the last history response, used as the keys for the
     * update-attachment requests.
     */
    private var historyMedia: List<Int> = emptyList()

    /**
     * Only sets up views, layout managers and buttons; loading is left to onResume, which also
     * runs after onCreate on first start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incident_detail)

        // The string template turns a missing extra into "null", so the length check below also
        // catches that case: "null" has 4 characters, fewer than 8.
        slug = "${intent.getStringExtra("incident_slug")}"
        txtHeading.text = slug

        // Four columns per grid, so 9 images lay out as rows of 4, 4 and 1.
        layoutGridManager = GridLayoutManager(this, 4)
        layoutAudioGridManager = GridLayoutManager(this, 4)
        layoutVideoGridManager = GridLayoutManager(this, 4)
        layoutUpdatedAttachmentGridManager = GridLayoutManager(this, 4)

        mediaImageRecyclerView.layoutManager = layoutGridManager
        mediaAudioRecyclerView.layoutManager = layoutAudioGridManager
        mediaVideoRecyclerView.layoutManager = layoutVideoGridManager
        updatedMediaRecyclerView.layoutManager = layoutUpdatedAttachmentGridManager

        // Example: "AB12" fails because 4 < 8, while an eight-character slug passes; no request is
        // made with a slug that fails.
        if (slug == "" || slug.length < 8) {
            // Show error if the slug is empty or not a valid slug
            val result = Intent(this, Result::class.java)
            result.putExtra("state", "error")
            result.putExtra("message", "Invalid incident")
            result.putExtra("messageDetails", "The incident slug is invalid or not set")
            // The Result screen is opened before finish, so the user sees the error instead of
            // returning to an empty detail screen; finish only schedules the close, so the
            // listeners below are still set.
            startActivity(result)
            finish()
        }

        btnExit.setOnClickListener {
            finish()
        }
        // Passes what the edit screen needs; the status, assignee and outcomes come from the last
        // loaded incident.
        btnEdit.setOnClickListener {
            val editIntent = Intent(this, IncidentEdit::class.java)
            editIntent.putExtra("incident_slug", slug)
            editIntent.putExtra("incident_id", incidentId)
            // Before the detail response arrives, incident is null and these three extras are
            // null; incidentId is still 0 then.
            editIntent.putExtra("status", incident?.getString("status"))
            editIntent.putExtra("assigned_to", incident?.getString("assigned_to"))
            editIntent.putExtra("possible_outcomes", incident?.getString("possible_outcomes"))
            startActivity(editIntent)
        }
    }

    /**
     * Reloading here, not in onCreate, makes the screen show fresh data after returning from
     * IncidentEdit.
     */
    override fun onResume() {
        super.onResume()
        txtHistoryDetails.text = getString(R.string.loading)
        txtOtherDetails.text = ""
        txtSubHeading.text = ""
        // Clearing the cached incident means the edit button cannot send values from before this
        // reload.
        incident = null
        getIncidentDetails()
    }

    /**
     * Fetches the incident by slug and hands the parsed object to updateUI; every other request
     * depends on the id this one returns.
     */
    private fun getIncidentDetails() {
        progressBar.visibility = View.VISIBLE

        // An empty token counts the same as no user, and either ends the screen through errorOut
        // without any network call.
        if (State.user == null || State.user!!.getJWT() == "") {
            errorOut("Error Fetching Incident", "User not logged in")
        } else {
            val url = "${Config.BASE_URL}api/v1/incidents/" + slug
            // A new client is built for each request here and in every fetch below; none is shared
            // between calls.
            val client = OkHttpClient()
            val builder = Request.Builder().url(url)
            val request = builder.addHeader("Authorization", "Bearer " + State.user!!.getJWT()).build()

            // enqueue returns at once and invokes the callback on an OkHttp worker thread, which
            // is why every view change below is posted with runOnUiThread.
            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    // Run on UI thread to update progress bar visibility
                    runOnUiThread { progressBar.visibility = View.GONE }

                    // Any network-level failure, such as no connection or a timeout, ends this
                    // screen with the exception's message as the detail.
                    errorOut("Error Fetching Incident", "${e.message}")
                }

                override fun onResponse(
                    call: okhttp3.Call,
                    response: okhttp3.Response
                ) {
                    // Run on UI thread to update progress bar visibility
                    runOnUiThread { progressBar.visibility = View.GONE }

                    // The body can be read only once, so it is kept in a local value for both the
                    // log and the parse.
                    val body = response.body?.string()

                    Log.d("CAS", "Incident details: $body")

                    // A non-2xx status or an absent body is treated as a failed fetch, even when
                    // the server sent an error message.
                    if (response.isSuccessful && body != null) {
                        val details = JSONObject(body)
                        incident = details
                        // Stored so the edit button can send the numeric id along with the slug.
                        incidentId = details.getInt("id")

                        // Update the UI on the main thread, with this response's details: a resume
                        // before the post runs clears the field.
                        runOnUiThread { updateUI(details) } // Pass incident as parameter
                    } else {
                        // Covers both HTTP errors and empty bodies; a body that is not valid JSON
                        // throws from the JSONObject constructor instead of reaching here.
                        errorOut("Error Parsing Incident", "Failed to fetch incident details")
                    }
                }
            })
        }
    }

    /**
     * Fills the header and detail text from one incident, then starts the follow-up requests that
     * append to or populate the rest of the screen.
     */
    private fun updateUI(incident: JSONObject?) { // Accept incident as parameter

        // Parse the date string to ZonedDateTime
        val utcDateTime = ZonedDateTime.parse(incident?.getString("created_date"))

        // Convert the UTC ZonedDateTime to the local zone
        val localDateTimeWithZone = utcDateTime.withZoneSameInstant(ZoneId.systemDefault())

        // Extract the LocalDateTime from the ZonedDateTime
        val localDateTime = localDateTimeWithZone.toLocalDateTime()

        // Define the desired output format
        val outputFormatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        // Example: category "Theft" and status "Open" give the subheading "Theft - Open".
        val status = "${incident?.getString("category")} - ${incident?.getString("status")}"
        val createdDate = "${localDateTime.format(outputFormatter)} by ${incident?.getString("created_by")}"
        var otherDetails = ""

        // A JSON null is read back by getString as the text "null", so that text marks an absent
        // link and leaves the id at 0.
        var vehicleAccessLogId = 0
        if (incident != null){
            if (incident.getString("vehicle_access_log_id") != "null"){
                vehicleAccessLogId = incident.getInt("vehicle_access_log_id")
            }
        }

        var registrationId = 0
        if (incident != null){
            if (incident.getString("registration_id") != "null"){
                registrationId = incident.getInt("registration_id")
            }
        }

        // If vehicleAccessLogId is greater than 0 and registrationId is 0, fetch details
        if (vehicleAccessLogId > 0 && registrationId == 0) {
            // Its result is appended to the detail text later; because the append is posted to the
            // main thread, it lands after the text is set further down in this method.
            getVehicleAccessDetails(vehicleAccessLogId)
        }else if (registrationId > 0){
            getScheduleDetails(registrationId)
        }

        // Display source if not null
        val source = incident?.getString("source")
        // Both JSON null (read as "null") and an empty string skip the line, so only filled fields
        // appear in the detail text.
        if (source != "null" && source != "") {
            otherDetails += "Source: $source\n"
        }

        // Display destination if not null
        val destination = incident?.getString("destination")
        if (destination != "null" && destination != "") {
            otherDetails += "Destination: $destination\n"
        }

        // Display area if not null
        val area = incident?.getString("area")
        if (area != "null" && area != "") {
            otherDetails += "Area: $area\n"
        }

        // Display location if not null
        val location = incident?.getString("location")
        if (location != "null" && location != "") {
            otherDetails += "Location: $location\n"
        }

        // Display description if not null
        val description = incident?.getString("description")
        if (description != "null" && description != "") {
            otherDetails += "Description:\n$description\n"
        }

        // These assignments replace the text cleared in onResume; the follow-up requests only
        // append to txtOtherDetails after this point.
        txtSubHeading.text = status
        txtSubject.text = incident?.getString("subject")
        txtCreatedDate.text = createdDate
        txtOtherDetails.text = otherDetails

        // The id read from the object, not the incidentId field, drives the media and history
        // requests for this incident.
        var id: Int? = incident?.getInt("id")

        if (id != null){
            // All four lists are hidden before the new requests start, so lists from a previous
            // load are not shown while new results are pending.
            mediaImageRecyclerView.visibility = View.GONE
            mediaAudioRecyclerView.visibility = View.GONE
            mediaVideoRecyclerView.visibility = View.GONE
            updatedMediaRecyclerView.visibility = View.GONE
            // The attachment and history requests run at the same time, and either one may finish
            // first.
            getIncidentMediaFiles(id)
            getIncidentHistory(id)
        }
    }

    /**
     * Loads the incident's own attachments and splits them into image, audio and video lists by
     * MIME category.
     */
    private fun getIncidentMediaFiles(id: Int) {

        val url = "${Config.BASE_URL}api/v1/attachments/Incident/${id}"
        val client = OkHttpClient()
        val builder = Request.Builder().url(url)
        val request = builder.addHeader("Authorization", "Bearer ${State.user!!.getJWT()}").build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            // A failed attachment request only shows a short toast and leaves the three lists
            // hidden; the rest of the screen stays.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(
                        this@IncidentDetail,
                        "Error Fetching Incident Media",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onResponse(
                call: okhttp3.Call,
                response: okhttp3.Response
            ) {
                // Read once and reused for logging and parsing.
                val body = response.body?.string()

                Log.d("CAS", "Incident Media: $body")

                // Clears the existing media lists
                mediaImageMediaList = emptyList()
                // This reset happens on every response, including failed ones, so earlier results
                // are never added to.
                mediaAudioMediaList = emptyList()
                mediaVideoMediaList = emptyList()

                // Parsing runs on the OkHttp thread; only the adapter and visibility changes below
                // are moved to the main thread.
                if (response.isSuccessful && body != null) {
                    val media = JSONArray(body)
                    val outputFormatter =
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

                    // Each item's created date is converted to local time and formatted the same
                    // way as the incident's date.
                    for (i in 0 until media.length()) {
                        val incidentMedia = media.getJSONObject(i)
                        // Parse the date string to ZonedDateTime
                        val utcDateTime = ZonedDateTime.parse(incidentMedia.getString("created_date"))

                        // Convert the UTC ZonedDateTime to the local zone
                        val localDateTimeWithZone = utcDateTime.withZoneSameInstant(ZoneId.systemDefault())

                        // Extract the LocalDateTime from the ZonedDateTime
                        val localDateTime = localDateTimeWithZone.toLocalDateTime()

                        // The media category is the part of the file type before the slash
                        val mediaType = incidentMedia.getString("file_type")

                        // Example: "image/jpeg" gives "image"; every file type must contain a
                        // slash, because indexOf returns -1 otherwise and substring then throws.
                        val category = mediaType.substring(0, mediaType.indexOf("/"))

                        // Categories other than image, audio and video, such as "application",
                        // match no branch and are left out of all three lists.
                        when (category) {
                            "image" -> {
                                mediaImageMediaList += IncidentMedia(
                                    incidentMedia.getInt("id"),
                                    localDateTime.format(outputFormatter),
                                    incidentMedia.getInt("container_id"),
                                    incidentMedia.getString("file_name"),
                                    incidentMedia.getString("file_path"),
                                    incidentMedia.getString("file_type")
                                )
                            }

                            "audio" -> {
                                mediaAudioMediaList += IncidentMedia(
                                    incidentMedia.getInt("id"),
                                    localDateTime.format(outputFormatter),
                                    incidentMedia.getInt("container_id"),
                                    incidentMedia.getString("file_name"),
                                    incidentMedia.getString("file_path"),
                                    incidentMedia.getString("file_type")
                                )
                            }

                            "video" -> {
                                mediaVideoMediaList += IncidentMedia(
                                    incidentMedia.getInt("id"),
                                    localDateTime.format(outputFormatter),
                                    incidentMedia.getInt("container_id"),
                                    incidentMedia.getString("file_name"),
                                    incidentMedia.getString("file_path"),
                                    incidentMedia.getString("file_type")
                                )
                            }
                        }
                    }

                    // All three lists become visible even when empty, since each adapter is built
                    // from whatever its list holds.
                    runOnUiThread {
                        incidentImageAdapter = IncidentMediaImageAdapter(mediaImageMediaList)
                        mediaImageRecyclerView.adapter = incidentImageAdapter
                        mediaImageRecyclerView.visibility = View.VISIBLE

                        incidentAudioAdapter = IncidentAudioAdapter(mediaAudioMediaList)
                        mediaAudioRecyclerView.adapter = incidentAudioAdapter
                        mediaAudioRecyclerView.visibility = View.VISIBLE

                        incidentVideoAdapter = IncidentVideoAdapter(mediaVideoMediaList)
                        mediaVideoRecyclerView.adapter = incidentVideoAdapter
                        mediaVideoRecyclerView.visibility = View.VISIBLE
                    }

                } else {
                    // A non-2xx attachment response closes the screen through errorOut, unlike the
                    // network failure above, which only shows a toast.
                    errorOut("Error Parsing Incident Media", "Failed to fetch incident media")
                }
            }
        })
    }

    /**
     * Fetches the vehicle-access record linked to the incident and appends its vehicle, driver and
     * trip to the detail text.
     */
    private fun getVehicleAccessDetails(vehicleAccessLogId: Int) {

        val url = "${Config.BASE_URL}api/v1/vehicle-access/$vehicleAccessLogId"
        val client = OkHttpClient()
        val builder = Request.Builder().url(url)
        val request = builder.addHeader("Authorization", "Bearer ${State.user!!.getJWT()}").build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            // Failure here only shows a toast; the incident details already shown remain on
            // screen.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(
                        this@IncidentDetail,
                        "Error Fetching Vehicle Access Details",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onResponse(
                call: okhttp3.Call,
                response: okhttp3.Response
            ) {
                val body = response.body?.string()

                Log.d("CAS", "Vehicle access details: $body")

                // Any unsuccessful status closes the whole screen via errorOut, not just this
                // section.
                if (response.isSuccessful && body != null) {
                    val vehicleAccess = JSONObject(body)
                    runOnUiThread {
                        // The leading newline adds a blank line after the detail text, which
                        // already ends in a newline, giving for example "Vehicle: ABC123" on its
                        // own line below the other fields.
                        val vehicleDetails = "\nVehicle: ${vehicleAccess.getString("registration")}"
                        val driver = "Driver: ${vehicleAccess.getString("driver_id")}"
                        val trip = "Trip: ${vehicleAccess.getString("trip_number")}"
                        val otherDetails = "$vehicleDetails\n$driver\n$trip"
                        // append keeps the text set by updateUI and adds these lines after it.
                        txtOtherDetails.append(otherDetails)
                    }
                } else {
                    errorOut(
                        "Error Parsing Vehicle Access Details",
                        "Failed to fetch vehicle access details"
                    )
                }
            }
        })
    }

    /**
     * Fetches the registration record linked to the incident and appends its trip, registration
     * and id number to the detail text.
     */
    private fun getScheduleDetails(registrationId: Int) {
        val url = "${Config.BASE_URL}api/v1/registrations/$registrationId"
        val client = OkHttpClient()
        val builder = Request.Builder().url(url)
        val request = builder.addHeader("Authorization", "Bearer ${State.user!!.getJWT()}").build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(
                        this@IncidentDetail,
                        "Error Fetching Schedule Details",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onResponse(
                call: okhttp3.Call,
                response: okhttp3.Response
            ) {
                // Read once for both the log line and parsing.
                val body = response.body?.string()

                Log.d("CAS", "Schedule details: $body")

                if (response.isSuccessful && body != null) {
                    val schedule = JSONObject(body)
                    runOnUiThread {
                        var otherDetails = ""
                        val tripNumber = "\nTrip: ${schedule.getString("trip_number")}"
                        val registration = "Registration: ${schedule.getString("registration")}"
                        // The "Driver" label here shows the registration's id_number field, while
                        // the vehicle-access path shows driver_id.
                        val driver = "Driver: ${schedule.getString("id_number")}"
                        otherDetails = "$tripNumber\n$registration\n$driver"

                        // Appends in the same way as the vehicle-access path, starting with a
                        // blank line.
                        txtOtherDetails.append(otherDetails)

                    }
                } else {
                    // As with the other follow-up lookups, an HTTP error ends the screen while a
                    // network failure only shows a toast.
                    errorOut(
                        "Error Parsing Schedule Details",
                        "Failed to fetch schedule details"
                    )
                }
            }
        })
    }

    /**
     * Loads the incident's audit log, shows it as text and passes the entry ids on so their
     * attachments can be fetched.
     */
    private fun getIncidentHistory(incidentId: Int) {
        val url = "${Config.BASE_URL}api/v1/incident-audit-logs/$incidentId"
        val client = OkHttpClient()
        val builder = Request.Builder().url(url)
        val request = builder.addHeader("Authorization", "Bearer ${State.user!!.getJWT()}").build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                // On network failure the history text keeps the loading message set in onResume.
                runOnUiThread {
                    Toast.makeText(
                        this@IncidentDetail,
                        "Error Fetching Incident History",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onResponse(
                call: okhttp3.Call,
                response: okhttp3.Response
            ) {
                val body = response.body?.string()

                Log.d("CAS", "Incident history: $body")

                // Clears the existing media id list
                historyMedia = emptyList()

                // The ids are cleared on every response, so a failed response leaves the list
                // empty.
                if (response.isSuccessful && body != null) {
                    val history = JSONArray(body)
                    // Parsing and text building both happen inside this main-thread block.
                    runOnUiThread {
                        var historyDetails = ""
                        // Entries are shown in the order the server returns them; an empty array
                        // leaves the history text empty.
                        for (i in 0 until history.length()) {
                            val item = history.getJSONObject(i)
                            val id = item.getInt("id")

                            // Parse the date string to ZonedDateTime
                            val utcDateTime = ZonedDateTime.parse(item.getString("created_date"))

                            // Convert the UTC ZonedDateTime to the local zone
                            val localDateTimeWithZone = utcDateTime.withZoneSameInstant(ZoneId.systemDefault())

                            // Extract the LocalDateTime from the ZonedDateTime
                            val localDateTime = localDateTimeWithZone.toLocalDateTime()

                            // Define the desired output format
                            val outputFormatter : DateTimeFormatter =
                                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                            // Each entry's date is shown in local time, the same as the incident
                            // and attachment dates.
                            val incidentCreatedDate = "Date: ${localDateTime.format(outputFormatter)}"

                            val createdBy = "Created By: ${item.getString("created_by")}"


                            val notes = "Notes: ${item.getString("notes")}"
                            // Each entry becomes three lines plus a blank line, e.g. two entries
                            // give eight lines in total.
                            historyDetails += "$incidentCreatedDate\n$createdBy\n$notes\n\n"

                            // The id was already read with getInt above, so every entry that
                            // reaches this line adds its id.
                            if (item.has("id")) {
                                historyMedia += id
                            }
                        }

                        // Replaces the loading message set in onResume.
                        txtHistoryDetails.text = historyDetails

                        if (historyMedia.isNotEmpty()) {
                            // The follow-up fetch runs only when there is at least one history
                            // entry id.
                            updateMediaAttachedFiles(historyMedia)
                        }
                    }
                } else {
                    errorOut(
                        "Error Parsing Incident History",
                        "Failed to fetch incident history"
                    )
                }
            }
        })
    }

    /**
     * Runs on the activity's main scope so the adapter and visibility can be set directly, and is
     * cancelled when the activity is destroyed. The fetches themselves run on IO threads in
     * parallel, one per history entry id.
     */
    fun updateMediaAttachedFiles(historyMedia: List<Int>) {
        // Launched from the main thread, so the adapter and visibility below can be set without
        // runOnUiThread.
        lifecycleScope.launch {
            try {
                // Create a list of deferred tasks for each id
                val deferredList = historyMedia.map { id ->
                    async(Dispatchers.IO) { // Run each task on an IO thread
                        // Each call suspends until its own HTTP response arrives, so all ids are
                        // requested at once.
                        getUpdatedAttachedFiles(id)
                    }
                }

                // Wait for all tasks to complete
                val allResults = deferredList.awaitAll()

                // Flatten the list and update the media list
                mediaUpdatedMediaList = allResults.flatten()

                // Proceed if the list is not empty
                if (mediaUpdatedMediaList.isNotEmpty()) {
                    // The flattened list keeps the order of historyMedia, because awaitAll returns
                    // results in the order of the deferred tasks; e.g. ids 3 and 7 list all of
                    // entry 3's files before entry 7's.
                    incidentUpdatedAttachmentAdapter = IncidentUpdatedAttachmentAdapter(mediaUpdatedMediaList)
                    updatedMediaRecyclerView.adapter = incidentUpdatedAttachmentAdapter
                    updatedMediaRecyclerView.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen ends the coroutine quietly
                // instead of showing the error toast.
                if (e is CancellationException) throw e
                Toast.makeText(this@IncidentDetail, "Error updating media list", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Turns one OkHttp callback into a suspending result: the list of image, audio and video
     * attachments for one history entry, or an exception.
     */
    private suspend fun getUpdatedAttachedFiles(id: Int): List<IncidentMedia> = suspendCancellableCoroutine { continuation ->
        val url = "${Config.BASE_URL}api/v1/attachments/IncidentUpdate/${id}"
        val client = OkHttpClient()
        val builder = Request.Builder().url(url)
        val request = builder.addHeader("Authorization", "Bearer ${State.user!!.getJWT()}").build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                // Resuming with the exception makes awaitAll in updateMediaAttachedFiles fail, so
                // no merged list is shown.
                continuation.resumeWithException(e)

                runOnUiThread {
                    Toast.makeText(
                        this@IncidentDetail,
                        "Error Fetching Incident Updated Attachment",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onResponse(
                call: okhttp3.Call,
                response: okhttp3.Response
            ) {
                val body = response.body?.string()
                Log.d("CAS", "Incident Updated Attached: $body")

                // Parsing happens on the OkHttp thread before the coroutine resumes; the caller
                // switches back to the main thread itself.
                if (response.isSuccessful && body != null) {
                    val mediaList = mutableListOf<IncidentMedia>()
                    val media = JSONArray(body)
                    // Parse the JSON response into IncidentMedia items
                    val outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

                    for (i in 0 until media.length()) {
                        val incidentMedia = media.getJSONObject(i)
                        // Parse the date string to ZonedDateTime
                        val utcDateTime = ZonedDateTime.parse(incidentMedia.getString("created_date"))

                        // Convert the UTC ZonedDateTime to the local zone
                        val localDateTimeWithZone = utcDateTime.withZoneSameInstant(ZoneId.systemDefault())

                        // Extract the LocalDateTime from the ZonedDateTime
                        val localDateTime = localDateTimeWithZone.toLocalDateTime()

                        // The media category is the part of the file type before the slash
                        val mediaType = incidentMedia.getString("file_type")

                        // Same rule as for the incident attachments: the file type must contain a
                        // slash, and only image, audio and video are kept.
                        val category = mediaType.substring(0, mediaType.indexOf("/"))

                        when (category) {
                            "image" -> {
                                mediaList.add(
                                    IncidentMedia(
                                        incidentMedia.getInt("id"),
                                        localDateTime.format(outputFormatter),
                                        incidentMedia.getInt("container_id"),
                                        incidentMedia.getString("file_name"),
                                        incidentMedia.getString("file_path"),
                                        incidentMedia.getString("file_type")
                                    )
                                )
                            }
                            "audio" -> {
                                mediaList.add(
                                    IncidentMedia(
                                        incidentMedia.getInt("id"),
                                        localDateTime.format(outputFormatter),
                                        incidentMedia.getInt("container_id"),
                                        incidentMedia.getString("file_name"),
                                        incidentMedia.getString("file_path"),
                                        incidentMedia.getString("file_type")
                                    )
                                )
                            }
                            "video" -> {
                                mediaList.add(
                                    IncidentMedia(
                                        incidentMedia.getInt("id"),
                                        localDateTime.format(outputFormatter),
                                        incidentMedia.getInt("container_id"),
                                        incidentMedia.getString("file_name"),
                                        incidentMedia.getString("file_path"),
                                        incidentMedia.getString("file_type")
                                    )
                                )
                            }
                        }
                    }

                    // Each callback path resumes the continuation exactly once, either here or
                    // with an exception.
                    continuation.resume(mediaList) // Resume with the fetched list
                } else {
                    // A non-2xx status or an empty body becomes an IOException, which makes the
                    // whole merge fail in the caller.
                    continuation.resumeWithException(IOException("Failed to fetch incident updated attached media")) // Resume with an exception
                }
            }
        })
    }

    /**
     * Shared exit for fatal errors: it opens the Result screen with the given message and detail,
     * then closes this activity so back does not return to it.
     */
    private fun errorOut(message: String, messageDetails: String) {
        // Show error and go to result screen
        val result = Intent(this, Result::class.java)
        result.putExtra("state", "error")
        result.putExtra("message", message)
        result.putExtra("messageDetails", messageDetails)
        startActivity(result)
        finish()
    }
}
