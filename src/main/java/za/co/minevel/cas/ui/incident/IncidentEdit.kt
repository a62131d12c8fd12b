/*
 * Lets a user change an incident's status, assignee, optional outcome and notes, attach photos, a
 * voice note and a video with its subtitle, and send everything to the server as one multipart
 * PUT. onCreate reads the incident from the intent and builds the outcome spinner from a
 * comma-separated string. It also starts two authorized GETs, for statuses and for site users,
 * whose results fill the other two spinners on the UI thread. Spinner listeners turn the chosen
 * text back into Status and SimpleUser objects, and the media screens return file paths that are
 * kept in fields. The update button needs both a status and an assignee and asks for confirmation;
 * updateIncident then builds the request and makeRequest sends it, deleting the local media and
 * closing the screen after a success dialog once the server accepts it.
 */
package za.co.minevel.cas.ui.incident

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import java.io.File
import java.io.IOException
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
import za.co.minevel.cas.data.SimpleUser
import za.co.minevel.cas.data.Status
import za.co.minevel.cas.helper.CustomSpinnerAdapter
import za.co.minevel.cas.ui.media.RecordVideo
import za.co.minevel.cas.ui.media.RecordVoiceNote
import za.co.minevel.cas.ui.media.TakePhoto

/**
 * The spinner selections, the media paths and the two loaded flags live only in this activity's
 * fields, so a new instance starts with no selection and no attached media.
 */
class IncidentEdit : AppCompatActivity() {

    /**
     * Each string in this group comes from an intent extra passed through toString(), so a missing
     * extra becomes the text "null" rather than an empty string.
     */
    private lateinit var slug: String
    private lateinit var currentStatus: String
    private lateinit var currentAssignee: String
    private var incidentId: Int = 0
    /**
     * A comma-separated list of outcome labels; loadOutcomes splits it into spinner items, and
     * updateIncident sends an outcome only when this string is non-empty.
     */
    private lateinit var possibleOutcomes: String
    private var photoCount = 0
    /**
     * Paths returned by the recording screens; null means nothing was recorded, and the upload and
     * delete steps skip that part.
     */
    private var videoFile: String? = null
    private var voiceNoteFile: String? = null
    private var videoSubtitleFile: String? = null
    private lateinit var takePhotoLauncher: ActivityResultLauncher<Intent>
    private lateinit var recordVoiceNoteLauncher: ActivityResultLauncher<Intent>
    private lateinit var recordVideoLauncher: ActivityResultLauncher<Intent>

    /**
     * Set on the UI thread by the two spinner setup methods; whichever request finishes second
     * sees the other flag true and hides the progress bar.
     */
    private var statusesLoaded = false
    private var usersLoaded = false

    /**
     * Null until the matching spinner shows an item that maps to a loaded object; choosing the
     * placeholder status sets it back to null, which blocks the update.
     */
    private var selectedStatus: Status? = null
    private var selectedUser: SimpleUser? = null

    private val txtHeading by lazy { findViewById<TextView>(R.id.txtHeading) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progressBar) }
    private val spinStatus by lazy { findViewById<Spinner>(R.id.spinStatus) }
    private val spinAssignee by lazy { findViewById<Spinner>(R.id.spinAssignee) }
    private val spinOutcome by lazy { findViewById<Spinner>(R.id.spinOutcome) }
    private val edtNotes by lazy { findViewById<EditText>(R.id.edtNotes) }
    private val btnTakePhoto by lazy { findViewById<Button>(R.id.btnTakePhoto) }
    private val txtPhotoCount by lazy { findViewById<TextView>(R.id.txtPhotoCount) }
    private val btnRecordVoiceNote by lazy { findViewById<Button>(R.id.btnRecordVoiceNote) }
    private val txtVoiceNoteStatus by lazy { findViewById<TextView>(R.id.txtVoiceNoteStatus) }
    private val btnRecordVideo by lazy { findViewById<Button>(R.id.btnRecordVideo) }
    private val txtVideoStatus by lazy { findViewById<TextView>(R.id.txtVideoStatus) }
    private val btnUpdateIncident by lazy { findViewById<Button>(R.id.btnUpdateIncident) }
    private val btnBack by lazy { findViewById<Button>(R.id.btnBack) }

    // variables for handling photos
    private val photos: MutableList<String> = mutableListOf()
    /**
     * Upper bound on attached photos; the take-photo button is disabled once photoCount reaches
     * it.
     */
    private val maxPhotoCount = Config.MAX_PHOTOS

    /**
     * Parsed server objects; the listeners search these by display text to recover the id sent in
     * the update.
     */
    private var statusList: List<Status> = emptyList()
    private var userList: List<SimpleUser> = emptyList()

    /**
     * Each display list starts with a placeholder at index 0, so for statuses and outcomes a
     * spinner position is one more than the matching index in the parsed list.
     */
    private val statuses: MutableList<String> = mutableListOf("Select a status")
    private val siteUsers: MutableList<String> = mutableListOf("Select an assignee")
    private val outcomes: MutableList<String> = mutableListOf("Select an outcome")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incident_edit)

        // The screen is fixed to portrait on every device type except the one named here.
        if (State.DEVICE_TYPE != "P61") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Get the incident details from the intent
        slug = intent.getStringExtra("incident_slug").toString()
        // Zero when the extra is absent.
        incidentId = intent.getIntExtra("incident_id", 0)
        currentStatus = intent.getStringExtra("status").toString()
        currentAssignee = intent.getStringExtra("assigned_to").toString()
        Log.d("CAS", "Current Assignee " + currentAssignee)
        possibleOutcomes = intent.getStringExtra("possible_outcomes").toString()

        Log.d("CAS", "IncidentEdit: $slug, $currentStatus, $currentAssignee")

        // Set the heading
        val heading = "Edit Incident: $slug"
        txtHeading.text = heading

        // The outcome spinner starts disabled and is enabled only when the status listener sees
        // the status "Closed".
        spinOutcome.isEnabled = false

        // load the outcomes and statuses
        loadOutcomes()
        // loadOutcomes runs synchronously, while loadStatuses and loadUsers only queue network
        // calls, so the outcome spinner is filled before either request can return.
        loadStatuses()

        // Show the progress bar
        progressBar.visibility = View.VISIBLE

        // set the status spinner listener
        spinStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // setSelection in setupStatusSpinner also fires this callback, so the incident's
            // current status is selected without any user action.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedStatusItem = parent.getItemAtPosition(position) as String
                // Matches by the status text; the placeholder "Select a status" matches nothing,
                // so selectedStatus becomes null.
                selectedStatus = statusList.find { it.status == selectedStatusItem }
                Log.d("CAS", "Selected Status: $selectedStatus")
                if (selectedStatus != null) {
                    // If the selected status is "Closed", enable the outcome spinner
                    if (selectedStatus!!.status == "Closed") {
                        spinOutcome.isEnabled = true
                    } else {
                        // Any status other than "Closed" clears the outcome back to the
                        // placeholder, so updateIncident leaves possible_outcome out of the
                        // payload.
                        spinOutcome.isEnabled = false
                        // set the outcome spinner to the first item
                        spinOutcome.setSelection(0)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                Log.d("CAS", "Nothing selected")
            }
        }

        // load the users
        loadUsers()

        // Set the assignee spinner listener
        spinAssignee.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Also fired by the initial setSelection in setupUserSpinner, which fills selectedUser
            // with the current assignee.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedUserItem = parent.getItemAtPosition(position) as String
                // find the user in the user list
                selectedUser = userList.find { it.firstName + " " + it.lastName == selectedUserItem }
                Log.d("CAS", "Selected User: $selectedUser")
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                Log.d("CAS", "Nothing selected")
            }
        }

        // add photo
        btnTakePhoto.setOnClickListener {
            // The launcher is assigned further down in onCreate, but a click can only arrive after
            // onCreate returns, so it is set by then.
            val intent = Intent(this, TakePhoto::class.java)
            takePhotoLauncher.launch(intent)
        }

        // Initialize the activity result launcher for taking photos
        takePhotoLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                val photoFile = data?.getStringExtra("filePath")
                Log.d("CAS", "Photo File: $photoFile")
                // The returned path is kept so that updateIncident can upload it and deleteMedia
                // can remove it after a successful update.
                photos.add(photoFile!!)
                photoCount += 1
                txtPhotoCount.text = getString(R.string.photo_count, photoCount, maxPhotoCount)

                // If the maximum number of photos has been reached, disable the button
                if (photoCount >= maxPhotoCount) {
                    // For example, with a limit of 3 the third returned photo sets photoCount to 3
                    // and disables the button, so no fourth photo can be added.
                    btnTakePhoto.isEnabled = false
                }
            }
        }

        // record voice note
        recordVoiceNoteLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                // Only one voice note is kept; the button is disabled after the first success, so
                // it is never replaced.
                voiceNoteFile = data?.getStringExtra("voiceNoteFile")
                Log.d("CAS", "Voice Note File: $voiceNoteFile")
                btnRecordVoiceNote.isEnabled = false
                // show a label saying "Recorded"
                txtVoiceNoteStatus.text = getString(R.string.recorded)
            }
        }

        btnRecordVoiceNote.setOnClickListener {
            val intent = Intent(this, RecordVoiceNote::class.java)
            recordVoiceNoteLauncher.launch(intent)
        }

        // record video
        recordVideoLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                // The video screen returns the video and its subtitle file in the same result, and
                // both are uploaded as separate parts.
                videoFile = data?.getStringExtra("video")
                videoSubtitleFile = data?.getStringExtra("subtitle")
                Log.d("CAS", "Video File: $videoFile")
                Log.d("CAS", "Subtitle File: $videoSubtitleFile")
                btnRecordVideo.isEnabled = false
                // show a label saying "Recorded"
                txtVideoStatus.text = getString(R.string.recorded)
            }
        }

        // add video
        btnRecordVideo.setOnClickListener {
            val intent = Intent(this, RecordVideo::class.java)
            recordVideoLauncher.launch(intent)
        }

        // Only selectedStatus and selectedUser are checked here; notes, outcome and media are all
        // optional.
        btnUpdateIncident.setOnClickListener {
            // check if a status and assignee have been selected
            if (selectedStatus != null && selectedUser != null) {
                showConfirmationDialog()
            } else {
                Toast.makeText(this, "Please select a status and assignee", Toast.LENGTH_LONG).show()
            }
        }

        btnBack.setOnClickListener {
            finish()
        }
    }

    /**
     * Fetches all statuses with the stored JWT and fills the status spinner. OkHttp runs both
     * callbacks on a background thread, so view work is posted with runOnUiThread, and errorOut
     * posts its own toast.
     */
    private fun loadStatuses() {
        val url = "${Config.BASE_URL}api/v1/statuses"
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${State.user!!.getJWT()}")
            .build()

        // On any failure the progress bar stays visible, because statusesLoaded is never set.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Handle the error
                errorOut("Error Fetching Categories", e.message.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val errorResponse = response.body?.string()
                    Log.e("CAS", "Failed to fetch data: $errorResponse")
                    errorOut("Error Fetching Categories", response.message)
                } else {
                    val responseBody = response.body?.string()
                    if (responseBody != null) {
                        val gson = Gson()
                        // Gson uses StatusListTypeToken to decode the JSON array into a
                        // List<Status>.
                        statusList = gson.fromJson(responseBody, StatusListTypeToken().type)
                        // The names are appended after the placeholder, so statuses[i + 1]
                        // corresponds to statusList[i].
                        statuses.addAll(statusList.map { it.status })
                        Log.d("CAS", "statuses: $statuses")
                        runOnUiThread {
                            setupStatusSpinner()
                        }
                    } else {
                        Log.e("CAS", "No response body")
                        errorOut("Error Decoding Categories", "No response body")
                    }
                }
            }
        })
    }

    /**
     * Runs on the UI thread after the statuses arrive, and hides the progress bar only if the
     * users have already loaded.
     */
    private fun setupStatusSpinner() {
        statusesLoaded = true
        if (usersLoaded) {
            progressBar.visibility = View.GONE
        }
        val statusAdapter = CustomSpinnerAdapter(this, R.layout.custom_spinner_selected_item, statuses)
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinStatus.setPopupBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.input_border))
        spinStatus.adapter = statusAdapter

        // Set the initial selection to the current status
        val statusIndex = statuses.indexOf(currentStatus)
        // statuses contains the placeholder, so the index found here is the spinner position. With
        // ["Select a status", "Open", "Closed"] and a current status of "Closed", position 2 is
        // selected, and the listener then enables the outcome spinner.
        spinStatus.setSelection(statusIndex)
    }

    /**
     * Builds the outcome spinner from the intent string; for "Resolved,Escalated" the items are
     * the placeholder, "Resolved" and "Escalated". An empty string splits into one empty entry.
     */
    private fun loadOutcomes() {
        // populate the list of possible outcomes from possibleOutcomes
        val possibleOutcomesList = possibleOutcomes.split(",")
        // add the possible outcomes to the list
        outcomes.addAll(possibleOutcomesList)
        // setup the spinner
        val outcomeAdapter = CustomSpinnerAdapter(this, R.layout.custom_spinner_selected_item, outcomes)
        outcomeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinOutcome.setPopupBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.input_border))
        spinOutcome.adapter = outcomeAdapter
    }

    /**
     * Fetches the users of this device's site and fills the assignee spinner; it follows the same
     * threading and error rules as loadStatuses.
     */
    private fun loadUsers() {
        val url = "${Config.BASE_URL}api/v1/users/site/" + State.device!!.siteId
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${State.user!!.getJWT()}")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Handle the error
                errorOut("Error Fetching Users", e.message.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val errorResponse = response.body?.string()
                    Log.e("CAS", "Failed to fetch data: $errorResponse")
                    errorOut("Error Fetching Users", response.message)
                } else {
                    val responseBody = response.body?.string()
                    if (responseBody != null) {
                        // The array is read by hand with org.json; a missing id, first_name or
                        // last_name throws a JSONException on the callback thread.
                        val jsonArray = JSONArray(responseBody)
                        for (i in 0 until jsonArray.length()) {
                            val userObj = jsonArray.getJSONObject(i)
                            Log.d("CAS", "User: $userObj")
                            // Users are appended to userList in the order the server returns them.
                            userList += SimpleUser(userObj.getInt("id"), userObj.getString("first_name"), userObj.getString("last_name"))
                        }
                        Log.d("CAS", "siteUsers: $siteUsers")
                        // setupUserSpinner changes views, so it is posted to the UI thread.
                        runOnUiThread {
                            setupUserSpinner()
                        }
                    } else {
                        Log.e("CAS", "No response body")
                        errorOut("Error Decoding Users", "No response body")
                    }
                }
            }
        })
    }

    /**
     * Runs on the UI thread once users arrive; the assignee list has no placeholder, so spinner
     * positions equal userList indices.
     */
    private fun setupUserSpinner() {
        // This flag and statusesLoaded are only written from UI-thread posts, so their
        // check-and-hide cannot interleave.
        usersLoaded = true
        if (statusesLoaded) {
            progressBar.visibility = View.GONE
        }

        // add the user "Unassigned" to the list
        if (currentAssignee == "") {
            // "Unassigned" gets id 0 and an empty last name, so it displays as "Unassigned " with
            // a trailing space, which is the same text the listener rebuilds when matching.
            userList += SimpleUser(0, "Unassigned", "")
        }

        // Display text uses the same "first last" format that both the listener and the
        // initial-selection search compare against.
        val userNameList = userList.map { "${it.firstName} ${it.lastName}" }
        // setup the spinner
        val userAdapter = CustomSpinnerAdapter(this, R.layout.custom_spinner_selected_item, userNameList)
        userAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinAssignee.setPopupBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.input_border))
        spinAssignee.adapter = userAdapter

        // Set the initial selection
        if (currentAssignee == "") {
            // If there is no current assignee, select "Unassigned", the last item
            spinAssignee.setSelection(userList.size - 1)
        } else {
            // Otherwise, set the spinner to the current assignee
            // search for the user by name in the list
            Log.d("CAS", "Current Assignee: $currentAssignee searching for index: $currentAssignee")
            // search for the index of the current assignee in the userList
            val userIndex = userList.indexOfFirst { "${it.firstName} ${it.lastName}" == currentAssignee }
            Log.d("CAS", "User Index: $userIndex")
            // The current assignee is found by full name, for example "Jane Smith" matching first
            // name "Jane" and last name "Smith".
            spinAssignee.setSelection(userIndex)
        }
    }

    /**
     * Builds and sends the update. It is called only from the confirmation dialog, after the click
     * handler has checked that both selections are non-null.
     */
    private fun updateIncident() {
        // Disable the update button
        btnUpdateIncident.isEnabled = false

        // Show the progress bar
        progressBar.visibility = View.VISIBLE

        Log.d("CAS", "Submitting incident update...")

        // CREATE THE REQUEST
        val url = "${Config.BASE_URL}api/v1/incidents/" + slug

        // get the user input and create a JSON object
        var incidentUpdate = JSONObject()
        try {
            // The ids come from the objects the spinners resolved, not from the display text;
            // choosing "Unassigned" sends assigned_to_id 0.
            incidentUpdate.put("status_id", selectedStatus!!.id)
            incidentUpdate.put("assigned_to_id", selectedUser!!.id)
            incidentUpdate.put("notes", edtNotes.text.toString())
            incidentUpdate.put("device_id", State.device!!.id)
            incidentUpdate.put("gps_latitude", State.gpsLat.toString())
            incidentUpdate.put("gps_longitude", State.gpsLong.toString())
            // When no outcomes were passed in, the outcome spinner's value is ignored entirely.
            if (possibleOutcomes.isNotEmpty()) {
                // get the possible outcome from the spinner
                val outcome = spinOutcome.selectedItem.toString()
                // The placeholder is never sent, so while the status is not "Closed" (which resets
                // the spinner to position 0) no outcome goes out.
                if (outcome != "Select an outcome") {
                    incidentUpdate.put("possible_outcome", outcome)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Create the multipart request
        val requestBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("incident_update", incidentUpdate.toString())

        // add a part for each photo in photos
        photos.forEachIndexed { index, photo ->
            val photoFile = File(photo)
            val currentPhoto = photoFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            // Indexed field names produce photos[0], photos[1] and so on, in the order the photos
            // were taken.
            requestBuilder.addFormDataPart("photos[$index]", photoFile.name, currentPhoto)
        }

        // add the voice note file
        val voiceNotePath = voiceNoteFile
        if (voiceNotePath != null) {
            val voiceNote = File(voiceNotePath)
            // Each media part has a fixed content type: 3gp audio, mp4 video and vtt text for
            // subtitles.
            val voiceNoteBody = voiceNote.asRequestBody("audio/3gp".toMediaTypeOrNull())
            requestBuilder.addFormDataPart("voice_note", voiceNote.name, voiceNoteBody)
        }
        // add the video file
        val videoPath = videoFile
        if (videoPath != null) {
            val video = File(videoPath)
            val videoBody = video.asRequestBody("video/mp4".toMediaTypeOrNull())
            requestBuilder.addFormDataPart("video", video.name, videoBody)
        }
        // add the subtitle file
        val subtitlePath = videoSubtitleFile
        if (subtitlePath != null) {
            val subtitle = File(subtitlePath)
            val subtitleBody = subtitle.asRequestBody("text/vtt".toMediaTypeOrNull())
            requestBuilder.addFormDataPart("subtitle", subtitle.name, subtitleBody)
        }

        // The JSON fields travel as one text part named incident_update alongside the file parts.
        val requestBody = requestBuilder.build()

        // PUT to the incident's slug URL with the same bearer-token header used for the GET
        // requests.
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${State.user!!.getJWT()}")
            .put(requestBody)
            .build()

        // make the request
        makeRequest(request)
    }

    // make a request to the API
    private fun makeRequest(request: Request) {
        // Sends the update in the background; both outcomes re-enable the update button and hide
        // the progress bar on the UI thread, so the user can retry after an error.
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // UI changes must run on the main thread, because this callback runs on an OkHttp
                // worker thread.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnUpdateIncident.isEnabled = true
                }
                Log.e("CAS", "Update incident error: ${e.message}")
                errorOut("Error updating incident", e.message.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnUpdateIncident.isEnabled = true
                }
                // The error body is read only to be logged; the toast shows a fixed message chosen
                // from the status code.
                if (!response.isSuccessful) {
                    Log.e("CAS", "Create Incident Error: ${response.body?.string()}")
                    // For example, a 401 shows "Unauthorized", while a code not listed here, such
                    // as 422, shows "Unknown Error".
                    when (response.code) {
                        400 -> errorOut("Error Creating Incident", "Invalid Data")
                        401 -> errorOut("Error Creating Incident", "Unauthorized")
                        403 -> errorOut("Error Creating Incident", "Forbidden")
                        404 -> errorOut("Error Creating Incident", "Not Found")
                        500 -> errorOut("Error Creating Incident", "Server Error")
                        else -> errorOut("Error Creating Incident", "Unknown Error")
                    }
                } else {
                    // The body is not read on success, so the response is closed here to release
                    // the connection.
                    response.close()
                    // delete the media files from storage
                    deleteMedia()
                    // deleteMedia has already run on the callback thread at this point; the dialog
                    // is then posted to the UI thread.
                    runOnUiThread {
                        showSuccessDialog()
                    }
                }
            }
        })
    }

    /**
     * Removes every attached media file from local storage. Missing files are skipped, and a
     * failed delete is only logged; the paths themselves stay in the fields.
     */
    private fun deleteMedia() {
        // delete the voice note file
        if (voiceNoteFile != null) {
            val voiceNote = File(voiceNoteFile!!)
            if (voiceNote.exists()) {
                if (voiceNote.delete()) {
                    Log.d("CAS", "Voice note file deleted: $voiceNoteFile")
                } else {
                    Log.e("CAS", "Failed to delete voice note file: $voiceNoteFile")
                }
            }
        }
        // delete the video file
        if (videoFile != null) {
            val video = File(videoFile!!)
            if (video.exists()) {
                if (video.delete()) {
                    Log.d("CAS", "Video file deleted: $videoFile")
                } else {
                    Log.e("CAS", "Failed to delete video file: $videoFile")
                }
            }
        }
        // delete the subtitle file
        if (videoSubtitleFile != null) {
            val subtitle = File(videoSubtitleFile!!)
            if (subtitle.exists()) {
                if (subtitle.delete()) {
                    Log.d("CAS", "Video subtitle file deleted: $videoSubtitleFile")
                } else {
                    Log.e("CAS", "Failed to delete video subtitle file: $videoSubtitleFile")
                }
            }
        }
        // delete all photos
        photos.forEach { photo ->
            val photoFile = File(photo)
            if (photoFile.exists()) {
                if (photoFile.delete()) {
                    Log.d("CAS", "Photo file deleted: $photo")
                } else {
                    Log.e("CAS", "Failed to delete photo file: $photo")
                }
            }
        }
    }

    /**
     * Can be called from any thread: it logs right away and posts the toast to the UI thread.
     */
    private fun errorOut(title: String, message: String) {
        Log.e("CAS", "Error: $message")
        runOnUiThread {
            Toast.makeText(this, "$title\n$message", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A non-cancelable dialog, so the update runs only after an explicit press of Continue.
     */
    private fun showConfirmationDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm Update")
        builder.setMessage("Are you sure you want to update the incident?")
        builder.setPositiveButton("Continue") { dialog, which ->
            updateIncident()
        }
        builder.setNegativeButton("Cancel") { dialog, which ->
            dialog.dismiss()
        }
        // Back presses and taps outside the dialog do nothing, so one of the two buttons has to be
        // chosen.
        builder.setCancelable(false)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()

        // Get the buttons
        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // getButton returns the buttons only after show(), which is why the styling comes after
        // that call; the safe calls skip styling if a button is missing.
        val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        // Set positive button text color to eskomGold
        positiveButton?.let {
            it.setTextColor(ContextCompat.getColor(this, R.color.eskomGold))
            it.setTypeface(it.typeface, Typeface.BOLD)
            it.textSize = 16f
        }

        // Set negative button text color to eskomGold
        negativeButton?.let {
            it.setTextColor(ContextCompat.getColor(this, R.color.eskomGold))
            it.textSize = 16f
        }
    }

    /**
     * Shown after a successful update; closing it finishes the activity and returns to the
     * previous screen.
     */
    private fun showSuccessDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Success")
        builder.setMessage("Incident updated successfully!")
        // Since the dialog cannot be cancelled, this button is the only way out of the screen once
        // the update succeeds.
        builder.setPositiveButton("Close") { dialog, which ->
            dialog.dismiss()
            finish()
        }
        builder.setCancelable(false)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()

        // Get the buttons
        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)

        // Set positive button text color to eskomGold
        positiveButton?.let {
            it.setTextColor(ContextCompat.getColor(this, R.color.eskomGold))
            it.setTypeface(it.typeface, Typeface.BOLD)
            it.textSize = 16f
        }
    }

}
