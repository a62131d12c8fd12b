package za.co.minevel.cas.ui.incident

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.data.IncidentCategory
import za.co.minevel.cas.helper.CustomSpinnerAdapter
import za.co.minevel.cas.ui.media.RecordVideo
import za.co.minevel.cas.ui.media.RecordVoiceNote
import za.co.minevel.cas.ui.media.TakePhoto
import za.co.minevel.cas.ui.views.Result

/**
 * Screen for reporting an incident: a category with its source and destination, up to
 * maxPhotoCount photos, one voice note and one video with subtitle. All of it is sent as one
 * multipart POST. Recorded files are deleted whenever the screen leaves through success, error or
 * a confirmed exit.
 */
class NewIncident : AppCompatActivity() {
    // Variable declarations
    private var incidentCategoryList: List<IncidentCategory> = emptyList()
    /**
     * Index 0 is always this prompt; loadCategories appends the API category names after it, so
     * position n maps to the (n-1)th category name.
     */
    private val categories: MutableList<String> = mutableListOf("Select a category")
    /**
     * Reset to just this prompt on every category selection, so the list never holds entries from
     * an earlier category and always has at least one item.
     */
    private val sources: MutableList<String> = mutableListOf("Select a source")
    private val destinations: MutableList<String> = mutableListOf("Select a destination")
    /**
     * Kept equal to photos.size; both are changed together in the photo result callback.
     */
    private var photoCount = 0
    /**
     * Paths in capture order. Uploaded as photos[0], photos[1], ... so three photos become the
     * parts photos[0] to photos[2], and each is deleted in deleteMedia.
     */
    private val photos: MutableList<String> = mutableListOf()
    /**
     * Once photoCount reaches this (10 taken), the take-photo button is disabled and hidden, so no
     * eleventh photo can be added.
     */
    private val maxPhotoCount = Config.MAX_PHOTOS
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Intent>
    private lateinit var recordVoiceNoteLauncher: ActivityResultLauncher<Intent>
    /**
     * Null means nothing recorded: no voice_note part is uploaded and nothing is deleted.
     */
    private var voiceNoteFile: String? = null
    private lateinit var recordVideoLauncher: ActivityResultLauncher<Intent>
    /**
     * Null means no video; it is set together with videoSubtitleFile, but either can be null on
     * its own, and each is uploaded only when non-null.
     */
    private var videoFile: String? = null
    private var videoSubtitleFile: String? = null
    private var selectedIncidentCategory: IncidentCategory? = null
    /**
     * Stays "" when the launching intent has no "uniTrackDeviceType" extra. Only the exact value
     * "UNI_TRACK" switches site, device id and JWT to State.uniUser; anything else uses
     * State.device and State.user.
     */
    private var deviceType: String? = ""
    /**
     * Sent as trip_number. If the extra is present but null, JSONObject.put removes the key, so
     * the field is left out rather than sent as null.
     */
    private var tripNumber: String? = ""


    // UI Elements
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progressBar) }
    /**
     * Lazy lookups resolve on first access, so none of these views may be touched before
     * setContentView in onCreate.
     */
    private val edtSubject: EditText by lazy { findViewById(R.id.edtSubject) }
    private val edtDescription: EditText by lazy { findViewById(R.id.edtDescription) }
    private val spinCategory: Spinner by lazy { findViewById(R.id.spinCategory) }
    private val spinSource: Spinner by lazy { findViewById(R.id.spinSource) }
    private val spinDestination: Spinner by lazy { findViewById(R.id.spinDestination) }
    private val btnCloseKeyboard: Button by lazy { findViewById(R.id.btnCloseKeyboard) }
    private val btnCreateIncident: Button by lazy { findViewById(R.id.btnCreateIncident) }
    private val btnExit: Button by lazy { findViewById(R.id.btnExit) }
    private val txtPhotoCount: TextView by lazy { findViewById(R.id.txtPhotoCount) }
    private val txtVoiceNoteStatus: TextView by lazy { findViewById(R.id.txtVoiceNoteStatus) }
    private val btnTakePhoto: Button by lazy { findViewById(R.id.btnTakePhoto) }
    private val btnRecordVoiceNote: Button by lazy { findViewById(R.id.btnRecordVoiceNote) }
    private val btnRecordVideo: Button by lazy { findViewById(R.id.btnRecordVideo) }
    private val txtVideoStatus: TextView by lazy { findViewById(R.id.txtVideoStatus) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_incident)

        // Every device type except "P61" is locked to portrait.
        if(State.DEVICE_TYPE != "P61") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // get device type from intent
        if (intent.hasExtra("uniTrackDeviceType")) {
            // Must be read before loadCategories below, which picks the site id and JWT by
            // deviceType.
            deviceType = intent.getStringExtra("uniTrackDeviceType")
        }

        // get trip number from intent
        if (intent.hasExtra("uniTrackTripNumber")) {
            // getStringExtra can still return null here; see tripNumber for how null is sent.
            tripNumber = intent.getStringExtra("uniTrackTripNumber")
        }

        // Get Categories, Sources, and Destinations from API
        loadCategories()

        // Initialize Photo Count Text View
        txtPhotoCount.text = getString(R.string.photo_count, photoCount, maxPhotoCount)

        // Exit Button On click Listener
        btnExit.setOnClickListener {
            // finish the activity
            finish()
        }

        // Close Keyboard Button On click Listener
        btnCloseKeyboard.setOnClickListener {
            // close the keyboard
            hideKeyboard()
        }

        // Handle category selection
        spinCategory.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Override the onItemSelected method
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Set the selected category
                val selectedCategory = parent.getItemAtPosition(position) as String
                // Get the selected category object
                selectedIncidentCategory = incidentCategoryList.find { it.category == selectedCategory }
                // Choosing the prompt at position 0 matches no category, so this becomes null and
                // the create button refuses to submit. Setting the adapter also reports position
                // 0, which resets sources and destinations to their prompts.
                Log.d("CAS", "Selected Incident Category: $selectedIncidentCategory")
                // Clear the sources and destinations lists
                sources.clear()
                // The old entries must be cleared before setupSourcesAndDestinations appends the
                // new category's names.
                destinations.clear()
                // Re-adds the prompt so index 0 stays the prompt in both spinners.
                sources.add("Select a source")
                destinations.add("Select a destination")
                // Set up the sources and destinations spinners
                setupSourcesAndDestinations()
            }

            // Override the onNothingSelected method
            override fun onNothingSelected(parent: AdapterView<*>) {
                // Log that nothing was selected
                Log.d("CAS", "Nothing selected")
            }
        }

        // Create Incident Button On click Listener
        btnCreateIncident.setOnClickListener {
            // Submit the incident
            Log.d("CAS", "Create incident")
            // Check if there is a selected category
            if (selectedIncidentCategory == null) {
                // No request is made and the progress bar stays hidden, so the user can pick a
                // category and press again.
                Log.e("CAS", "No category selected")
                // show a toast indicating that a category must be selected
               Toast.makeText(this, "Please select a category", Toast.LENGTH_LONG).show()
            }else {
                // Show the progress bar
                progressBar.visibility = View.VISIBLE
                // Hide the create incident button
                btnCreateIncident.visibility = View.GONE
                // Submit the incident with a delay of half a second
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs on the main looper, so submitIncident reads the spinners and text
                    // fields on the UI thread. The button is already gone, so a second tap cannot
                    // queue another submit during the 500 ms wait.
                    submitIncident()
                }, Config.TESTING_DELAY)
            }
        }

        // Take Photo Button On click Listener
        btnTakePhoto.setOnClickListener {
            // open the TakePhoto Activity for result
            val intent = Intent(this, TakePhoto::class.java)
            // takePhotoLauncher is assigned later in onCreate. A click can only arrive after
            // onCreate returns, and the launchers must be registered before the activity is
            // started.
            takePhotoLauncher.launch(intent)
        }

        // create a ActivityResultLauncher to handle the result of the TakePhoto Activity
        takePhotoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // check if the result was successful
            if (result.resultCode == RESULT_OK) {
                // get the photo file path from the result
                val photoFile = result.data?.getStringExtra("filePath")
                // Only a RESULT_OK result adds a path; a cancelled capture leaves the list and the
                // count unchanged.
                Log.d("CAS", "Photo File: $photoFile")
                // add the photo to the photos list
                photos.add(photoFile!!)
                // increment the photo count
                photoCount++
                // update the photo count text view
                txtPhotoCount.text = getString(R.string.photo_count, photoCount, maxPhotoCount)
                // check if the photo count is greater than or equal to the max photo count
                if (photoCount >= maxPhotoCount) {
                    // disable the take photo button
                    btnTakePhoto.isEnabled = false
                    // hide the take photo button
                    btnTakePhoto.visibility = View.INVISIBLE
                }
            }
        }

        // create a ActivityResultLauncher to handle the result of the RecordVoiceNote Activity
        recordVoiceNoteLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // check if the result was successful
            if (result.resultCode == RESULT_OK) {
                // get the voice note file from the result
                voiceNoteFile = result.data?.getStringExtra("voiceNoteFile")
                // Only one voice note is kept: after the first recording the button is disabled
                // and hidden, so this field is not replaced later.
                Log.d("CAS", "Voice Note File: $voiceNoteFile")
                // disable the record voice note button
                btnRecordVoiceNote.isEnabled = false
                // update the voice note status text view
                txtVoiceNoteStatus.text = getString(R.string.recorded)
                // hide the record voice note button
                btnRecordVoiceNote.visibility = View.INVISIBLE
            }
        }

        // On click listener for the record voice note button
        btnRecordVoiceNote.setOnClickListener {
            // open the RecordVoiceNote Activity for result
            val intent = Intent(this, RecordVoiceNote::class.java)
            recordVoiceNoteLauncher.launch(intent)
        }

        // create a ActivityResultLauncher to handle the result of the RecordVideo Activity
        recordVideoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // check if the result was successful
            if (result.resultCode == RESULT_OK) {
                // get the video file from the result
                videoFile = result.data?.getStringExtra("video")
                // The subtitle is uploaded as text/vtt and the video as video/mp4; each part is
                // added only if its path is non-null.
                videoSubtitleFile = result.data?.getStringExtra("subtitle")
                Log.d("CAS", "Video File: $videoFile")
                Log.d("CAS", "Subtitle File: $videoSubtitleFile")
                // disable the record video button
                btnRecordVideo.isEnabled = false
                // update the video status text view
                txtVideoStatus.text = getString(R.string.recorded)
                // hide the record video button
                btnRecordVideo.visibility = View.INVISIBLE
            }
        }

        // On click listener for the record video button
        btnRecordVideo.setOnClickListener {
            // open the RecordVideo Activity for result
            val intent = Intent(this, RecordVideo::class.java)
            // Like the voice note, only one video is taken per incident; the button is hidden
            // after the first RESULT_OK.
            recordVideoLauncher.launch(intent)
        }

        // Exit Button On click Listener
        btnExit.setOnClickListener {
            // ask for confirmation before leaving
            confirmExit()
        }

        // onBackPressed callback
        onBackPressedDispatcher.addCallback(this) {
            // ask for confirmation before leaving
            confirmExit()
        }
    }

    // Load the categories, sources, and destinations from the API
    private fun loadCategories() {
        // Define the URL for the API
        var url = ""
        // Check the device type
        if (deviceType == "UNI_TRACK") {
            // Get the site id
            val siteId = State.uniUser!!.getUserSiteId()
            // Set the URL
            url = "${Config.BASE_URL}api/v1/incident-categories/manual/$siteId"
        } else {
            // Get the site id
            val siteId = State.device!!.siteId
            // Set the URL
            url = "${Config.BASE_URL}api/v1/incident-categories/manual/$siteId"
        }

        // get jwt token
        var jwt = ""
        // Check the device type
        if (deviceType == "UNI_TRACK") {
            // Get the JWT token
            jwt = State.uniUser!!.getJWT()
        } else {
            // Get the JWT token
            jwt = State.user!!.getJWT()
        }

        // Create a new OkHttpClient
        val client = OkHttpClient()
        // Create a new request
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $jwt")
            .build()
        // Enqueue the request
        client.newCall(request).enqueue(object : Callback {
            // Override the onFailure method
            override fun onFailure(call: Call, e: IOException) {
                // Show an error message to the user
                errorOut("Error Fetching Categories", e.message.toString())
            }

            // Override the onResponse method
            override fun onResponse(call: Call, response: Response) {
                // Check if the response was successful
                if (!response.isSuccessful) {
                    // Log the response body
                    Log.e("CAS", "Failed to fetch data: ${response.body?.string()}")
                    // Show an error message to the user
                    errorOut("Error Fetching Categories", response.message)
                } else {
                    // Get the response body
                    val responseBody = response.body
                    // Check if the response body is not null
                    if (responseBody != null) {
                        // Get the response body as a string
                        val responseString = responseBody.string()
                        // Create a new Gson object
                        val gson = Gson()
                        // Convert the response string to a list of IncidentCategory objects
                        val type = object : TypeToken<List<IncidentCategory>>() {}.type
                        // This runs on an OkHttp worker thread. The list is assigned before the
                        // spinner is set up, so the selection listener always searches the
                        // complete list. The names are appended after the prompt, keeping index 0
                        // as the prompt.
                        incidentCategoryList = gson.fromJson(responseString, type)
                        // Add the categories to the list
                        categories.addAll(incidentCategoryList.map { it.category })
                        // Log the categories
                        Log.d("CAS", "Categories: $categories")
                        // Update the UI
                        runOnUiThread {
                            // Adapters and views may only be changed on the UI thread, so the
                            // spinner is set up through runOnUiThread.
                            setupCategorySpinner()
                        }
                    }else {
                        // Log the missing response body
                        Log.e("CAS", "No response body")
                        // Show an error message to the user
                        errorOut("Error Decoding Categories", "No response body")
                    }
                }
            }
        })
    }

    // Hide the keyboard
    private fun hideKeyboard() {
        // get the view with focus
        var view = this.currentFocus
        // check if the view is null
        if (view != null) {
            // Create a new InputMethodManager
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // Hide the keyboard
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    // Set up the category spinner
    private fun setupCategorySpinner() {
        // create a custom adapter and set it to the category spinner
        val adapter = CustomSpinnerAdapter(this, R.layout.custom_spinner_selected_item, categories)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinCategory.setPopupBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.input_border))
        // Setting the adapter reports a selection of position 0 (the prompt) to the listener,
        // which then builds prompt-only source and destination spinners.
        spinCategory.adapter = adapter
    }

    // Set up the sources and destinations spinners
    private fun setupSourcesAndDestinations() {
        // Get the selected category object
        val selectedCategory = selectedIncidentCategory
        // Check if there is a selected category
        if (selectedCategory != null) {
            // Get the sources for the selected category
            val sourcesList = selectedCategory.sources
            // Check if the sources list is not null
            if (sourcesList != null) {
                // Check if the sources list is empty
                if (sourcesList.isEmpty()) {
                    // Add "No sources available" to the sources list
                    sources.add("No sources available")
                } else {
                    // Parse the sources JSON array
                    val sourcesJsonArray = JSONArray(sourcesList)
                    // Iterate over the sources JSON array
                    for (i in 0 until sourcesJsonArray.length()) {
                        // Get the source object
                        val source = sourcesJsonArray.getJSONObject(i)
                        // Add the source name to the sources list
                        sources.add(source.getString("name"))
                    }
                }
            }

            // Get the destinations for the selected category
            val destinationsList = selectedCategory.destinations
            // Check if the destinations list is not null
            if (destinationsList != null) {
                // Check if the destinations list is empty
                if (destinationsList.isEmpty()) {
                    // Add "No destinations available" to the destinations list
                    destinations.add("No destinations available")
                } else {
                    // Parse the destinations JSON array
                    val destinationsJsonArray = JSONArray(destinationsList)
                    // Iterate over the destinations JSON array
                    for (i in 0 until destinationsJsonArray.length()) {
                        // Get the destination object
                        val destination = destinationsJsonArray.getJSONObject(i)
                        // Add the destination name to the destinations list
                        destinations.add(destination.getString("name"))
                    }
                }
            }
        }

        // Create a new custom adapter for the sources spinner
        val sourceAdapter = CustomSpinnerAdapter(this, R.layout.custom_spinner_selected_item, sources)
        // Set the dropdown view resource
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Set the popup background
        spinSource.setPopupBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.input_border))
        // Set the adapter for the sources spinner
        spinSource.adapter = sourceAdapter

        // Create a new custom adapter for the destinations spinner
        val destinationAdapter = CustomSpinnerAdapter(this, R.layout.custom_spinner_selected_item, destinations)
        // Set the dropdown view resource
        destinationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Set the popup background
        spinDestination.setPopupBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.input_border))
        // Set the adapter for the destinations spinner
        spinDestination.adapter = destinationAdapter
    }

    // Submit the incident
    private fun submitIncident() {
        // disable the create incident button
        btnCreateIncident.isEnabled = false

        // Log message
        Log.d("CAS", "Submitting incident")

        // Get the current time and date in format "yyyy-MM-dd HH:mm:ss"
        val currentTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", Date()).toString()

        // Define the URL for the API
        val url = "${Config.BASE_URL}api/v1/incidents"

        // Get the device id
        var deviceID: Int? = 0
        // Check the device type
        if (deviceType == "UNI_TRACK") {
            // Get the device id
            deviceID = State.uniUser!!.getUserDeviceId()
        } else {
            // Get the device id
            deviceID = State.device!!.id
        }

        // get jwt token
        var jwt = ""
        // Check the device type
        if (deviceType == "UNI_TRACK") {
            // Get the JWT token
            jwt = State.uniUser!!.getJWT()
        } else {
            // Get the JWT token
            jwt = State.user!!.getJWT()
        }

        // Create a JSON object with the incident data for the request
        val json = JSONObject()
        // Only reached after the click handler saw a non-null selectedIncidentCategory, which the
        // !! below depends on.
        try {
            json.apply {
                put("incident_category_id", selectedIncidentCategory!!.id)
                // Coordinates are sent as strings, not numbers.
                put("gps_longitude", State.gpsLong.toString())
                put("gps_latitude", State.gpsLat.toString())
                // Comes from State.uniUser for "UNI_TRACK" and from State.device otherwise,
                // mirroring the JWT choice below.
                put("device_id", deviceID)
                put("subject", edtSubject.text.toString())
                put("description", edtDescription.text.toString())
                // Sends the spinner's display text, not an id. Both spinners always hold at least
                // their prompt, so selectedItem is not null once a category was chosen.
                put("source", spinSource.selectedItem.toString())
                put("destination", spinDestination.selectedItem.toString())
                // A null tripNumber makes put remove the key; "" (no extra given) is sent as an
                // empty string.
                put("trip_number", tripNumber)
                // Always sent, as an empty string.
                put("meta_data", "")
            }
        } catch (e: JSONException) {
            // If a put throws, the body keeps the fields put before it and the upload still goes
            // ahead.
            e.printStackTrace()
        }

        // Create a new MultipartBody.Builder
        val multipartBuilder = MultipartBody.Builder()
            // Set the type to FORM
            .setType(MultipartBody.FORM)
            // Add the JSON as a string
            .addFormDataPart("incident", json.toString())
        // Iterate over the photos
        photos.forEachIndexed { index, photo ->
            // Create a new file
            val file = File(photo)
            // Create a new request body for the file
            val fileRequestBody = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
            // Add the file to the multipart builder
            multipartBuilder.addFormDataPart("photos[$index]", file.name, fileRequestBody)
        }
        // Check if the voice note file is not null
        voiceNoteFile?.let {
            // Create a new file
            val file = File(it)
            // Create a new request body for the file
            val fileRequestBody = file.asRequestBody("audio/3gp".toMediaTypeOrNull())
            // Add the file to the multipart builder
            multipartBuilder.addFormDataPart("voice_note", file.name, fileRequestBody)
        }
        // Check if the video file is not null
        videoFile?.let {
            // Create a new file
            val file = File(it)
            // Create a new request body for the file
            val fileRequestBody = file.asRequestBody("video/mp4".toMediaTypeOrNull())
            // Add the file to the multipart builder
            multipartBuilder.addFormDataPart("video", file.name, fileRequestBody)
        }
        // Check if the subtitle file is not null
        videoSubtitleFile?.let {
            // Create a new file
            val file = File(it)
            // Create a new request body for the file
            val fileRequestBody = file.asRequestBody("text/vtt".toMediaTypeOrNull())
            // Add the file to the multipart builder
            multipartBuilder.addFormDataPart("subtitle", file.name, fileRequestBody)
        }
        // Build the multipart request body
        val multipartRequestBody = multipartBuilder.build()
        // Create a new request
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $jwt")
            .post(multipartRequestBody)
            .build()
        // Make the request
        makeRequest(request)
    }

    // Make the request
    private fun makeRequest(request: Request) {
        // Create a new OkHttpClient
        val client = OkHttpClient()
        // Enqueue the request
        client.newCall(request).enqueue(object : Callback {
            // Override the onFailure method
            override fun onFailure(call: Call, e: IOException) {
                // Hide the progress bar and show the create incident button
                runOnUiThread {
                    // OkHttp callbacks run off the main thread, so view changes are posted to the
                    // UI thread.
                    progressBar.visibility = View.GONE
                    btnCreateIncident.visibility = View.VISIBLE
                }
                // Log the error message
                Log.e("CAS", "Create Incident Error: ${e.message}")
                // Show an error message to the user
                errorOut("Error Creating Incident", e.message.toString())
            }

            // Override the onResponse method
            override fun onResponse(call: Call, response: Response) {
                // Hide the progress bar and re-enable the create incident button
                runOnUiThread {
                    // The button was disabled in submitIncident and is enabled again here for both
                    // success and error responses.
                    progressBar.visibility = View.GONE
                    btnCreateIncident.isEnabled = true
                }
                // Check if the response was successful
                if (!response.isSuccessful) {
                    // Log the response body
                    Log.e("CAS", "Create Incident Error: ${response.body?.string()}")
                    // Show an error message to the user
                    when (response.code) {
                        // The raw body was already consumed by the log line above and cannot be
                        // read again. Only these codes get their own text; for example 422 or 503
                        // shows "Unknown Error".
                        400 -> errorOut("Error Creating Incident", "Invalid Data")
                        401 -> errorOut("Error Creating Incident", "Unauthorized")
                        403 -> errorOut("Error Creating Incident", "Forbidden")
                        404 -> errorOut("Error Creating Incident", "Not Found")
                        // Every error path goes through errorOut, which deletes the recorded media
                        // and leaves this screen, so a failed upload cannot be retried from here.
                        500 -> errorOut("Error Creating Incident", "Server Error")
                        else -> errorOut("Error Creating Incident", "Unknown Error")
                    }
                } else {
                    // initialise the slug
                    var slug = ""
                    // Get the response body
                    val responseBody = response.body
                    // Check if the response body is not null
                    if (responseBody != null) {
                        // Get the response body as a string
                        val responseString = responseBody.string()
                        // Log the response
                        Log.d("CAS", "Create Incident Response: $responseString")
                        // Get the slug from the response string
                        try {
                            // Parse the JSON object
                            val responseJsonObject = JSONObject(responseString)
                            // Get the slug
                            slug = responseJsonObject.getString("slug")
                        } catch (e: JSONException) {
                            // The slug stays "" when the body is missing, is not JSON or has no
                            // "slug" key. The success screen is still shown, then with "Incident
                            // Identifier: " followed by nothing.
                            e.printStackTrace()
                        }
                    } else {
                        // Log the missing response body
                        Log.e("CAS", "No response body")
                    }

                    // Create a new intent
                    val resultIntent = Intent(this@NewIncident, Result::class.java)
                    // Set the extras
                    resultIntent.putExtra("state", "success")
                    // Set the message
                    resultIntent.putExtra("message", "Incident Created")
                    // Set the message details
                    resultIntent.putExtra("messageDetails", "Incident Identifier: $slug")
                    // Start the result activity
                    startActivity(resultIntent)
                    // Finish the activity
                    finish()
                    // Delete the media
                    deleteMedia()
                }
            }
        })
    }

    // Show an error message to the user
    private fun errorOut(message: String, messageDetails: String) {
        // Delete the media
        deleteMedia()
        // Create a new intent
        val resultIntent = Intent(this, Result::class.java)
        // Set the extras
        resultIntent.putExtra("state", "error")
        // Set the message
        resultIntent.putExtra("message", message)
        // Set the message details
        resultIntent.putExtra("messageDetails", messageDetails)
        // Start the result activity
        startActivity(resultIntent)
        // Finish the activity
        finish()
    }

    // Set up a dialog for the user to confirm
    private fun confirmExit() {
        // Create a new AlertDialog
        AlertDialog.Builder(this)
            .setTitle("Create Incident?")
            .setMessage("Are you sure you want to exit?\nAny unsaved data will be lost.")
            .setPositiveButton("Yes") { _, _ ->
                // if the user confirms, delete the media
                deleteMedia()

                // create an intent to return to the previous activity
                val returnIntent = Intent().apply {
                    // no data to return
                }

                // set the result
                setResult(RESULT_CANCELED, returnIntent)

                // finish the activity
                finish()
            }
            .setNegativeButton("No") { dialog, _ ->
                // if the user denies, do nothing
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    // Delete the media files
    private fun deleteMedia() {
        // Delete the voice note file
        voiceNoteFile?.let {
            // Create a new file
            val file = File(it)
            // Check if the file exists
            if (file.exists()) {
                // Delete the file
                var deleted = file.delete()
                // A failed delete is only logged. The path is kept, and a later call skips the
                // file if it is already gone, so calling deleteMedia twice is harmless.
                if (deleted) {
                    // Log message
                    Log.d("CAS", "Voice note file deleted: $voiceNoteFile")
                } else {
                    // Log message
                    Log.e("CAS", "Failed to delete voice note file: $voiceNoteFile")
                }
            }
        }

        // Delete the video file
        videoFile?.let {
            // Create a new file
            val file = File(it)
            // Check if the file exists
            if (file.exists()) {
                // Delete the file
                val deleted = file.delete()
                // Same rule as the voice note: missing files are skipped and failures are only
                // logged.
                if (deleted) {
                    // Log message
                    Log.d("CAS", "Video file deleted: $videoFile")
                } else {
                    // Log message
                    Log.e("CAS", "Failed to delete video file: $videoFile")
                }
            }
        }

        // Delete the video subtitle file
        videoSubtitleFile?.let {
            // Create a new file
            val file = File(it)
            // Check if the file exists
            if (file.exists()) {
                // Delete the file
                val deleted = file.delete()
                // The subtitle is deleted on its own, even when the video path is null.
                if (deleted) {
                    // Log message
                    Log.d("CAS", "Video subtitle file deleted: $videoSubtitleFile")
                } else {
                    // Log message
                    Log.e("CAS", "Failed to delete video subtitle file: $videoSubtitleFile")
                }
            }
        }

        // Delete the photo files
        for (photo in photos) {
            // Create a new file
            val file = File(photo)
            // Check if the file exists
            if (file.exists()) {
                // Delete the file
                val deleted = file.delete()
                // Photo paths stay in the list after deletion, so the photo count shown does not
                // change here.
                if (deleted) {
                    // Log message
                    Log.d("CAS", "Photo file deleted: $photo")
                } else {
                    // Log message
                    Log.e("CAS", "Failed to delete photo file: $photo")
                }
            }
        }
    }
}
