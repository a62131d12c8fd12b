/*
 * Drives the incident screens: the user's incident list, the detail view with its schedule,
 * history and media grids, the edit form, reporting a new incident with its media, and the media
 * viewer. Small helpers read RecyclerView rows and Spinner items and choose spinner entries.
 * detail() waits until an incident's history and each update's media have been fetched, and
 * result() idles past a delayed fetch before reading Result. Tests check the screens' texts, then
 * the incidents, audit entries and attachments in the backend state. They also check that
 * photographed and recorded files are gone from the app's files dir once sent.
 */
package za.co.minevel.cas

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import za.co.minevel.cas.data.IncidentMedia
import za.co.minevel.cas.standin.AccessLog
import za.co.minevel.cas.standin.Part
import za.co.minevel.cas.ui.incident.IncidentDetail
import za.co.minevel.cas.ui.incident.IncidentEdit
import za.co.minevel.cas.ui.incident.IncidentMenu
import za.co.minevel.cas.ui.incident.MyIncidents
import za.co.minevel.cas.ui.incident.NewIncident
import za.co.minevel.cas.ui.media.RecordVideo
import za.co.minevel.cas.ui.media.RecordVoiceNote
import za.co.minevel.cas.ui.views.MediaViewer
import za.co.minevel.cas.ui.views.Result
import java.io.File

class IncidentTest : AppTestBase() {
    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)
    private fun Activity.spinner(id: Int) = findViewById<Spinner>(id)
    /**
     * Items are cast to String, so this only suits spinners filled with strings.
     */
    private fun Spinner.items() = (0 until count).map { getItemAtPosition(it) as String }
    private fun Spinner.choose(item: String) {
        // indexOf gives -1 for an unknown item. Idling lets the selection listener run before the
        // next assert, such as enabling the outcome spinner once Closed is chosen.
        setSelection(items().indexOf(item))
        idleFor(0)
    }
    /**
     * Rows are read by child index, so only rows already laid out can be read.
     */
    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    /** The Result screen [activity] opens (after its delayed fetch), as (message, details). */
    private fun result(activity: Activity): Pair<String, String> {
        // Moving the clock on lets the delayed fetch run and its answer start Result before follow
        // looks for it.
        idleFor(600)
        val r = follow(activity, Result::class.java)
        return r.text(R.id.txtMainMessage) to r.text(R.id.txtMessageDetails)
    }

    private fun detail(slug: String): IncidentDetail {
        val detail = launch(IncidentDetail::class.java, Intent(context, IncidentDetail::class.java).putExtra("incident_slug", slug)).get()
        // Loaded once the media of every history entry has been fetched (the screen logs each answer).
        waitUntil("the incident's history and its updates' media") {
            // Entries are counted by their "Date: " labels: text with n labels splits into n+1
            // parts. With two entries that gives three parts, so the wait also needs two "Incident
            // Updated Attached:" lines logged under CAS.
            val entries = detail.text(R.id.txtHistoryDetails).split("Date: ").size - 1
            entries > 0 && ShadowLog.getLogsForTag("CAS").count { it.msg.startsWith("Incident Updated Attached:") } == entries
        }
        return detail
    }

    @Test
    fun myIncidentsListsTheUsersIncidentsAndOpensOne() {
        signIn()
        val home = launch(MainActivity::class.java).get()
        home.tap(R.id.incidentButton)
        val menu = follow(home, IncidentMenu::class.java)
        menu.tap(R.id.btnMyIncidents)
        val mine = follow(menu, MyIncidents::class.java)
        val list = mine.list(R.id.incidentsRecyclerView)
        // The list turns visible only after its fetch; idling on each try lets it bind its rows.
        waitUntil("the incident cards") { idleFor(100); list.visibility == View.VISIBLE && list.childCount > 0 }
        assertEquals(1, list.childCount)
        // Only the slug at the end of the title is checked.
        assertTrue(list.text(0, R.id.itemTitle).endsWith(" - INC-000001"))
        assertEquals(listOf("Safety", "Status: Open", "Trip: T-900", "Vehicle: ABC123GP"),
            listOf(R.id.itemLine1, R.id.itemLine2, R.id.itemLine3, R.id.itemLine4).map { list.text(0, it) })

        // After the row tap, idling lets the click run and start IncidentDetail with the slug.
        tapRow(list, list.getChildAt(0))
        idleFor(0)
        val opened = shadowOf(mine).nextStartedActivity
        assertEquals(IncidentDetail::class.java.name, opened.component!!.className)
        assertEquals("INC-000001", opened.getStringExtra("incident_slug"))
    }

    @Test
    fun userWithoutIncidentsIsToldSo() {
        // admin has no incidents, so MyIncidents goes to Result with the empty message instead of
        // a list.
        signIn(user = "admin")
        assertEquals("No Incidents" to "No incidents found", result(launch(MyIncidents::class.java).get()))
    }

    @Test
    fun unreadableIncidentListIsShownAsAnError() {
        signIn()
        // An extra incident with little more than a subject makes the list fail to decode, and the
        // screen reports that instead of showing cards.
        backend.state.createIncident(42, JSONObject().put("subject", "Gate stuck"), emptyList(), "2024-05-02 09:00:00")
        assertEquals("Error Decoding Incidents", result(launch(MyIncidents::class.java).get()).first)
    }

    @Test
    fun incidentDetailShowsDetailsMediaHistoryAndSchedule() {
        signIn()
        val detail = detail("INC-000001")
        assertEquals("Safety - Open", detail.text(R.id.txtSubHeading))
        assertEquals("Oil spill at gate", detail.text(R.id.txtSubject))
        assertTrue(detail.text(R.id.txtCreatedDate).endsWith(" by Sam Smith"))
        // The trip, registration and driver lines follow the description and are waited for on
        // their own.
        waitUntil("the schedule lines") { detail.text(R.id.txtOtherDetails).contains("Trip:") }
        assertEquals("Source: Mine A\nDestination: Depot\nArea: Weighbridge\nLocation: Gate 1\nDescription:\nOil on the road by the boom\n" +
            "\nTrip: T-900\nRegistration: ABC123GP\nDriver: 8001015009087", detail.text(R.id.txtOtherDetails))
        assertTrue(detail.text(R.id.txtHistoryDetails).contains("Created By: Sam Smith\nNotes: Incident created\n"))

        val images = detail.list(R.id.mediaImageRecyclerView)
        waitUntil("the media grids") { images.childCount == 1 }
        // Tapping an image cell opens MediaViewer with the IncidentMedia as a serializable extra.
        images.getChildAt(0).performClick()
        val viewer = shadowOf(detail).nextStartedActivity
        assertEquals(MediaViewer::class.java.name, viewer.component!!.className)
        assertEquals("incidents/1/spill.png", (viewer.getSerializableExtra("media") as IncidentMedia).filePath)
    }

    @Test
    fun incidentOfAVehicleVisitShowsTheVisitAndAllMediaKinds() {
        signIn()
        val state = backend.state
        // A visit of XYZ789GP, and an incident about it with a voice note and a video, updated with a photo.
        val visit = AccessLog(state.nextId(), state.byId("schedules", 56)!!, JSONObject()).also { state.logs += it }
        // The voice note and video are sent with the creation. The photo is attached afterwards to
        // the first audit entry, so it shows as updated media.
        val incident = state.createIncident(42, JSONObject().put("incident_category_id", 6).put("subject", "Boom hit")
            .put("vehicle_access_log_id", visit.id), listOf(Part("voice_note", "a.3gp", "audio/3gp", ByteArray(4)), Part("video", "v.mp4", "video/mp4", ByteArray(4))))
        val created = incident.audit[0]
        state.attach(created.attachments, created.id, incident.id, listOf(Part("photos[0]", "p.jpg", "image/jpeg", ByteArray(4))))
        val detail = detail("INC-000002")
        waitUntil("the visit lines") { detail.text(R.id.txtOtherDetails).contains("Trip:") }
        // For an incident tied to a vehicle log, the other details hold the visit's vehicle,
        // driver and trip.
        assertEquals("\nVehicle: XYZ789GP\nDriver: 7502025009088\nTrip: T-901", detail.text(R.id.txtOtherDetails))
        waitUntil("the media grids") { detail.list(R.id.updatedMediaRecyclerView).childCount == 1 && detail.list(R.id.mediaAudioRecyclerView).childCount == 1 }
        // The later photo is not in the image grid, and the video grid holds the one video.
        assertEquals(listOf(0, 1), listOf(R.id.mediaImageRecyclerView, R.id.mediaVideoRecyclerView).map { detail.list(it).childCount })
    }

    @Test
    fun editingAnIncidentSendsTheUpdateWithAPhoto() {
        signIn()
        val detail = detail("INC-000001")
        detail.tap(R.id.btnEdit)
        val edit = follow(detail, IncidentEdit::class.java)
        // The progress bar hides once statuses and users have loaded into the spinners.
        waitUntil("statuses and users") { edit.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        val status = edit.spinner(R.id.spinStatus)
        val assignee = edit.spinner(R.id.spinAssignee)
        val outcome = edit.spinner(R.id.spinOutcome)
        assertEquals(listOf("Select a status", "Open", "In Progress", "Closed"), status.items())
        assertEquals("Open", status.selectedItem)
        assertEquals(listOf("Sam Smith", "Nia Nkosi", "Lee Admin", "Unassigned "), assignee.items())
        // The trailing space is part of the item text, and this item is selected when the form
        // opens.
        assertEquals("Unassigned ", assignee.selectedItem)
        assertEquals(listOf("Select an outcome", "Resolved", "Unresolved"), outcome.items())
        // Outcome stays disabled until a status is chosen; choosing Closed enables it.
        assertFalse(outcome.isEnabled)

        status.choose("Closed")
        assertTrue(outcome.isEnabled)
        outcome.choose("Resolved")
        assignee.choose("Lee Admin")
        edit.findViewById<EditText>(R.id.edtNotes).setText("Sand spread, road clean")
        edit.tap(R.id.btnTakePhoto)
        takePhoto(edit)
        // The count shows photos taken against the form's limit.
        assertEquals("Photos: 1 of 10", edit.text(R.id.txtPhotoCount))

        edit.tap(R.id.btnUpdateIncident)
        // The first dialog confirms the update. The second reports success and, once accepted,
        // finishes the edit screen.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil("the success dialog") {
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text == "Incident updated successfully!"
        }
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(edit.isFinishing)

        val incident = backend.state.incidents[0]
        // The update stores the status id, assignee id and outcome text chosen in the spinners.
        assertEquals(listOf(3, 44, "Resolved"), listOf(incident.statusId, incident.assignedToId, incident.outcome))
        val update = incident.audit.last()
        assertEquals("Sand spread, road clean", update.notes)
        assertEquals(listOf("image/jpeg"), update.attachments.map { it.fileType })
        // The photo file written for the upload is no longer in the images dir after sending.
        assertEquals(0, File(context.filesDir, "images").list()!!.size)
    }

    @Test
    fun reportingAnIncidentPostsItWithItsMedia() {
        signIn()
        val menu = launch(IncidentMenu::class.java).get()
        menu.tap(R.id.btnNewIncident)
        val report = follow(menu, NewIncident::class.java)
        val category = report.spinner(R.id.spinCategory)
        // Categories load asynchronously; three entries are the prompt plus two categories.
        waitUntil("the categories") { category.count == 3 }
        assertEquals(listOf("Select a category", "Safety", "Security"), category.items())
        // Submitting with the prompt still selected is refused with a toast, and nothing is sent.
        report.tap(R.id.btnCreateIncident)
        assertEquals("Please select a category", ShadowToast.getTextOfLatestToast())

        category.choose("Safety")
        // Choosing a category fills the source and destination spinners for it.
        assertEquals(listOf("Select a source", "Mine A", "Depot"), report.spinner(R.id.spinSource).items())
        assertEquals(listOf("Select a destination", "Depot", "Power Station"), report.spinner(R.id.spinDestination).items())
        report.spinner(R.id.spinSource).choose("Depot")
        report.spinner(R.id.spinDestination).choose("Power Station")
        report.findViewById<EditText>(R.id.edtSubject).setText("Load spilling")
        report.findViewById<EditText>(R.id.edtDescription).setText("Coal falling off trailer")
        report.tap(R.id.btnTakePhoto)
        takePhoto(report)
        report.tap(R.id.btnRecordVoiceNote)
        recordOn(report, RecordVoiceNote::class.java, "voice".toByteArray())
        report.tap(R.id.btnRecordVideo)
        recordOn(report, RecordVideo::class.java, "video".toByteArray())
        assertEquals(listOf("Photos: 1 of 10", "Recorded", "Recorded"),
            listOf(R.id.txtPhotoCount, R.id.txtVoiceNoteStatus, R.id.txtVideoStatus).map { report.text(it) })

        report.tap(R.id.btnCreateIncident)
        // The new incident is the second in the backend state, hence INC-000002.
        assertEquals("Incident Created" to "Incident Identifier: INC-000002", result(report))
        val incident = backend.state.incidents[1]
        // The posted body holds the category id, both texts, the chosen source and destination,
        // and the device id.
        assertEquals(listOf(5, "Load spilling", "Coal falling off trailer", "Depot", "Power Station", 7),
            listOf("incident_category_id", "subject", "description", "source", "destination", "device_id").map { incident.body.get(it) })
        val files = incident.attachments.associateBy { it.fileType }
        // The photo, voice note and video are sent together with a text/vtt file.
        assertEquals(setOf("image/jpeg", "audio/3gp", "video/mp4", "text/vtt"), files.keys)
        assertArrayEquals("voice".toByteArray(), files["audio/3gp"]!!.bytes)
        assertArrayEquals("video".toByteArray(), files["video/mp4"]!!.bytes)
        // The files are deleted after the upload finishes, so the check waits until no file is
        // left anywhere under filesDir.
        waitUntil("the recorded files deleted") { context.filesDir.walk().none { it.isFile } }
    }

    @Test
    fun mediaViewerLoadsTheServedFile() {
        // No sign-in is needed; the media is built from the first attachment of the first
        // incident.
        val file = backend.state.incidents[0].attachments[0]
        val media = IncidentMedia(file.id, "2024-05-01 10:00:00", 1, file.fileName, file.filePath, file.fileType)
        val viewer = launch(MediaViewer::class.java, Intent(context, MediaViewer::class.java).putExtra("media", media)).get()
        val url = shadowOf(viewer.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The WebView loads STATIC_URL followed by the file's path.
        assertEquals("${Config.STATIC_URL}incidents/1/spill.png", url)
        viewer.tap(R.id.btnExit)
        assertTrue(viewer.isFinishing)
    }
}
