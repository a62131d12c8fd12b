/*
 * Drives the gate screens through the backend state: choosing a direction, scanning or typing a
 * vehicle, scanning or typing its trailers, confirming the schedule and opening a boom gate.
 * GateTestBase supplies the shared steps: a disc barcode for a registration, and the walk through
 * ScanWrapper, ZxingScan and the camera app with each result handed back by hand. It also provides
 * an ABC123GP log already checked in and the intent extras the trailer screens pass on. Each test
 * follows the activity a screen starts, then checks screen texts and what the backend recorded:
 * logs, trailer checks and gate opens. Inside errorPage() the same actions end on Result with a
 * generic error.
 */
package za.co.minevel.cas

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import za.co.minevel.cas.config.GateConfig
import za.co.minevel.cas.scan.ScanWrapper
import za.co.minevel.cas.scan.ZxingScan
import za.co.minevel.cas.standin.AccessLog
import za.co.minevel.cas.ui.gate.BoomGate
import za.co.minevel.cas.ui.gate.Direction
import za.co.minevel.cas.ui.gate.GateIn
import za.co.minevel.cas.ui.gate.GateOut
import za.co.minevel.cas.ui.gate.ManualInput
import za.co.minevel.cas.ui.gate.TrailerManualInput
import za.co.minevel.cas.ui.gate.TrailerScan
import za.co.minevel.cas.ui.gate.VerifySchedule
import za.co.minevel.cas.ui.views.Result

/** Helpers of the gate tests: licence discs, the scan chain with the host's camera app, a checked-in vehicle. */
abstract class GateTestBase : AppTestBase() {
    /**
     * Only the registration varies, so every disc made here gives the same make, model, colour,
     * VIN and expiry that SAVehicleLicense reads.
     */
    fun disc(reg: String) =
        "%MVL1CC01%0001%4024T00X%1%4024000AAAA%$reg%XYZ987%Sedan%TOYOTA%COROLLA%White%AHTBB0000000000001%1NZ0000001%2030-12-31%"

    /**
     * Follows the scan [caller] started: ScanWrapper → ZxingScan → the camera app, which answers
     * [barcode] (null: ZxingScan stays open); each result is handed back up the chain.
     */
    fun scan(caller: Activity, barcode: String?): ZxingScan {
        // Robolectric records started activities without running them. Each step therefore reads
        // the intent the previous activity asked for and launches it by hand: caller to
        // ScanWrapper, then ScanWrapper to ZxingScan, then ZxingScan to the camera.
        val toWrapper = shadowOf(caller).nextStartedActivityForResult.intent
        val wrapper = launch(ScanWrapper::class.java, toWrapper).get()
        val toZxing = shadowOf(wrapper).nextStartedActivityForResult.intent
        val zxing = launch(ZxingScan::class.java, toZxing).get()
        val toCamera = shadowOf(zxing).nextStartedActivityForResult.intent
        // Clearing the pending starts drops the camera intent, so a later follow on zxing finds
        // only what it starts next, such as ManualInput in manualVehicleEntry.
        shadowOf(zxing).clearNextStartedActivities()
        if (barcode != null) {
            // The camera answers with SCAN_RESULT, and ZxingScan sets its own result from it. That
            // result is then copied to the wrapper and on to the caller, in the reverse of the
            // order they were started.
            shadowOf(zxing).receiveResult(toCamera, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", barcode))
            shadowOf(wrapper).receiveResult(toZxing, shadowOf(zxing).resultCode, shadowOf(zxing).resultIntent)
            shadowOf(caller).receiveResult(toWrapper, shadowOf(wrapper).resultCode, shadowOf(wrapper).resultIntent)
            // Idling the main looper runs the work the caller posted on receiving the result, so
            // its texts are current when the test reads them.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // ZxingScan is returned so a test that passed null can tap its manual entry button.
        return zxing
    }

    /**
     * The scan button starts the chain, which scan then completes with a disc for reg.
     */
    fun scanTrailer(screen: Activity, reg: String) {
        screen.tap(R.id.btnScan)
        scan(screen, disc(reg))
    }

    /** ABC123GP (trailers TRL001GP, TRL002GP) checked in at the stand-in. */
    fun checkedIn() = AccessLog(backend.state.nextId(), backend.state.byId("schedules", 55)!!, JSONObject())
        .also { backend.state.logs += it }

    /** The extras GateIn/ManualInput give TrailerScan, and the trailer screens give each other and VerifySchedule. */
    fun trailerIntent(cls: Class<*>, log: AccessLog, csv: String = log.schedule.getString("trailer_csv")) =
        Intent(context, cls).putExtra("logId", log.id).putExtra("registration", log.schedule.toString())
            .putExtra("trailerCsv", csv).putExtra("direction", "in")

    /**
     * Sets the text directly, which still fires text watchers; the trailer manual screen relies on
     * that to update its status as each field changes.
     */
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
}

class GateTest : GateTestBase() {
    @Test
    fun gateConfigShowsOnlyTheDevicesDirections() {
        // Signing in as gate2 fetches a config with one boom gate agent and a checklist for each
        // direction.
        signIn(device = "gate2")
        val agent = GateConfig.boomGateAgentsConfig.single()
        assertEquals(listOf("boom1", "open", "Main gate", "[7, 8]"), listOf(agent.agent_id, agent.command, agent.command_name, "${agent.devices}"))
        assertArrayEquals(arrayOf("Seal intact?", "Tyres OK?"), GateConfig.checklistInbound)
        assertArrayEquals(arrayOf("Load covered?"), GateConfig.checklistOutbound)
        val direction = launch(Direction::class.java).get()
        // This device may only check in, so Direction shows In and hides Out.
        assertTrue(direction.visible(R.id.btnIn))
        assertFalse(direction.visible(R.id.btnOut))

        // With both flags off Direction has nothing to offer, so it goes to Result with a bad
        // configuration message.
        GateConfig.allowCheckIn = false
        GateConfig.allowCheckOut = false
        val none = launch(Direction::class.java).get()
        assertEquals("Bad Configuration", follow(none, Result::class.java).text(R.id.txtMainMessage))
    }

    @Test
    fun vehicleCheckIn() {
        signIn()
        val direction = launch(Direction::class.java).get()
        direction.tap(R.id.btnIn)
        val gateIn = follow(direction, GateIn::class.java)
        scan(gateIn, disc("ABC123GP"))
        // The disc fills the make, model and colour fields before check-in is tapped.
        assertEquals("Checking in ABC123GP", gateIn.text(R.id.txtMessage))
        assertEquals("TOYOTA COROLLA White", listOf(R.id.txtMake, R.id.txtModel, R.id.txtColour).joinToString(" ") { gateIn.text(it) })
        gateIn.tap(R.id.btnCheckIn)
        val trailers = follow(gateIn, TrailerScan::class.java)
        // Check-in creates a single log whose check-in record carries the signed-in device's IMEI
        // and the disc's VIN.
        val log = backend.state.logs.single()
        assertEquals("356938035643809", log.checkIn.getString("imei"))
        assertEquals("AHTBB0000000000001", log.checkIn.getString("vin"))
        // TrailerScan receives the log id and the schedule's trailers as a comma list, and starts
        // with none of the two scanned.
        assertEquals(log.id, trailers.intent.getIntExtra("logId", 0))
        assertEquals("TRL001GP,TRL002GP", trailers.intent.getStringExtra("trailerCsv"))
        assertEquals("0 of 2 trailers scanned", trailers.text(R.id.txtStatus))

        // Under errorPage the same check-in ends on Result with a generic error instead of
        // TrailerScan.
        errorPage().use {
            val again = launch(GateIn::class.java).get()
            scan(again, disc("ABC123GP"))
            again.tap(R.id.btnCheckIn)
            assertEquals("Unknown error occurred", follow(again, Result::class.java).text(R.id.txtMessageDetails))
        }
    }

    @Test
    fun vehicleCheckOut() {
        signIn()
        // The log from checkedIn is what lets GateOut find the vehicle; without it check-out is
        // refused, as the rules test shows.
        val log = checkedIn()
        val direction = launch(Direction::class.java).get()
        direction.tap(R.id.btnOut)
        val gateOut = follow(direction, GateOut::class.java)
        scan(gateOut, disc("ABC123GP"))
        assertEquals("Checking out ABC123GP", gateOut.text(R.id.txtMessage))
        gateOut.tap(R.id.btnCheckout)
        val trailers = follow(gateOut, TrailerScan::class.java)
        assertEquals(log.id, trailers.intent.getIntExtra("logId", 0))
        assertEquals("out", trailers.intent.getStringExtra("direction"))
        // Check-out writes the disc's make and a start time into the log's check-out record, then
        // hands TrailerScan the same log id with direction out.
        assertEquals("TOYOTA", log.checkOut!!.getString("make"))
        assertTrue(log.checkOut!!.has("access_out_started_at"))
    }

    @Test
    fun manualVehicleEntry() {
        signIn()
        // Passing null leaves ZxingScan open so its manual entry button can be tapped.
        val zxing = scan(launch(GateIn::class.java).get(), null)
        zxing.tap(R.id.btnManualEntry)
        val manual = follow(zxing, ManualInput::class.java)
        manual.type(R.id.edtRegistration, "XYZ789GP")
        manual.tap(R.id.btnSubmit)
        val trailers = follow(manual, TrailerScan::class.java)
        val log = backend.state.logs.single()
        // The typed registration is sent as the check-in registration. XYZ789GP's schedule has a
        // single trailer, so TrailerScan is told to expect only TRL003GP.
        assertEquals("XYZ789GP", log.checkIn.getString("registration"))
        assertEquals(log.id, trailers.intent.getIntExtra("logId", 0))
        assertEquals("TRL003GP", trailers.intent.getStringExtra("trailerCsv"))
        assertEquals("in", trailers.intent.getStringExtra("direction"))

        errorPage().use {
            val again = launch(ManualInput::class.java).get()
            again.type(R.id.edtRegistration, "XYZ789GP")
            again.tap(R.id.btnSubmit)
            assertEquals("Unknown error occurred", follow(again, Result::class.java).text(R.id.txtMessageDetails))
        }
    }

    @Test
    fun trailerScan() {
        signIn()
        val log = checkedIn()
        val screen = launch(TrailerScan::class.java, trailerIntent(TrailerScan::class.java, log)).get()
        // A trailer outside the expected CSV is refused with a toast and not counted.
        scanTrailer(screen, "TRL003GP")
        assertEquals("Trailer: TRL003GP not expected here", ShadowToast.getTextOfLatestToast())
        scanTrailer(screen, "TRL002GP")
        // With one of two scanned, Submit stays hidden; it shows once the count reaches the number
        // of trailers in the CSV.
        assertFalse(screen.visible(R.id.btnSubmit))
        scanTrailer(screen, "TRL001GP")
        assertEquals("2 of 2 trailers scanned", screen.text(R.id.txtStatus))
        screen.tap(R.id.btnSubmit)
        val verify = follow(screen, VerifySchedule::class.java)
        // Submitting a full match records one verified trailer check and moves on to
        // VerifySchedule with the same log id.
        assertTrue(log.trailerChecks.single().getBoolean("verified"))
        assertEquals(log.id, verify.intent.getIntExtra("logId", 0))
    }

    @Test
    fun trailerManualEntry() {
        signIn()
        val log = checkedIn()
        val screen = launch(TrailerManualInput::class.java, trailerIntent(TrailerManualInput::class.java, log)).get()
        // Submit stays hidden until both fields hold expected registrations, here filled second
        // field first.
        screen.type(R.id.edtTrailer2, "TRL002GP")
        assertFalse(screen.visible(R.id.btnSubmit))
        screen.type(R.id.edtTrailer1, "TRL001GP")
        assertEquals("2 of 2 trailers scanned", screen.text(R.id.txtStatus))
        screen.tap(R.id.btnSubmit)
        follow(screen, VerifySchedule::class.java)
        assertTrue(log.trailerChecks.single().getBoolean("verified"))
    }

    @Test
    fun scheduleVerification() {
        // No sign-in here. The driver, trip and waybill shown are those of the schedule JSON that
        // trailerIntent puts in the registration extra.
        val log = checkedIn()
        val verify = launch(VerifySchedule::class.java, trailerIntent(VerifySchedule::class.java, log)).get()
        val fields = listOf(R.id.txtDriverName, R.id.txtDriverId, R.id.txtTripNumber, R.id.txtWaybillNumber)
        assertEquals("John Dube 8001015009087 T-900 WB-1001", fields.joinToString(" ") { verify.text(it) })
        // Submit stays disabled with three of the four boxes ticked; the fourth enables it.
        listOf(R.id.chkDriverName, R.id.chkDriverId, R.id.chkTripNumber).forEach { verify.tap(it) }
        assertFalse(verify.findViewById<View>(R.id.btnSubmit).isEnabled)
        verify.tap(R.id.chkWaybillNumber)
        verify.tap(R.id.btnSubmit)
        val result = follow(verify, Result::class.java)
        assertEquals("Vehicle checked in", result.text(R.id.txtMainMessage))
        assertEquals("ABC123GP", result.text(R.id.txtMessageDetails))
        assertEquals("Open boom gate", result.text(R.id.btnUtility))
        // Result carries the log id as a string extra, which its open-boom-gate button uses.
        assertEquals("${log.id}", result.intent.getStringExtra("logId"))
    }

    @Test
    fun openBoomGate() {
        signIn()
        val log = checkedIn().id
        // These are the extras VerifySchedule gives Result, built by hand so opening the gate can
        // be tested on its own.
        val gateResult = Intent(context, Result::class.java).putExtra("state", "success").putExtra("message", "Vehicle checked in")
            .putExtra("messageDetails", "ABC123GP").putExtra("utilityFunction", "openBoomGate").putExtra("logId", "$log")
        val one = launch(Result::class.java, gateResult).get()
        one.tap(R.id.btnUtility)
        // With one agent configured, the utility button opens that agent directly and Result
        // finishes. The backend records log id, agent and command.
        waitUntil("the gate to open") { one.isFinishing }
        assertEquals(listOf("$log/boom1/open"), backend.state.gateOpens)

        // A second agent for this device, fetched as at the next login.
        backend.state.gateConfigs[3]!!.getJSONArray("gate_trigger_agents_config").put(JSONObject()
            .put("agent_id", "boom2").put("command", "lift").put("command_name", "Side gate").put("devices", JSONArray().put(7)))
        // Fetching again picks up the second agent, and the wait ends once the list holds both.
        GateConfig.getConfig(context)
        waitUntil("two agents") { GateConfig.boomGateAgentsConfig.size == 2 }
        val two = launch(Result::class.java, gateResult).get()
        two.tap(R.id.btnUtility)
        // With two agents, Result opens BoomGate to choose one instead of opening directly.
        val boomGate = follow(two, BoomGate::class.java)
        // Idling a second lets the agent list lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = boomGate.findViewById<RecyclerView>(R.id.agentsRecyclerView)
        assertEquals(listOf("Main gate", "Side gate"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        // Tapping the second row sends that agent's own command and then returns to MainActivity.
        tapRow(list, list.getChildAt(1))
        waitUntil("home") { shadowOf(boomGate).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals(listOf("$log/boom1/open", "$log/boom2/lift"), backend.state.gateOpens)
    }
}
