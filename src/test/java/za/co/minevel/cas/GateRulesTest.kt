/*
 * Checks the gate rules that end on a flag or an error. It covers how SAVehicleLicense reads a
 * scanned disc, how the fetched device scanning config sets the check-in and check-out flags, and
 * how failed check-ins, check-outs and trailer submissions lead to the Result screen. Apart from
 * the parsing test, each test signs in, launches a screen and drives it with the scan chain or
 * taps from GateTestBase. It then follows the activity that screen starts and reads the Result
 * texts. The schedules, logs and gate configs these screens talk to live in backend.state.
 */
package za.co.minevel.cas

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.co.minevel.cas.config.GateConfig
import za.co.minevel.cas.helper.SAVehicleLicense
import za.co.minevel.cas.ui.gate.GateIn
import za.co.minevel.cas.ui.gate.ManualInput
import za.co.minevel.cas.ui.gate.TrailerScan
import za.co.minevel.cas.ui.views.Result

class GateRulesTest : GateTestBase() {
    @Test
    fun licenceDiscFieldsByPrefix() {
        // The disc text carries its fields by position, and the list below pins which value lands
        // in which property.
        val mvl = SAVehicleLicense(disc("ABC123GP"))
        assertEquals(listOf("ABC123GP", "TOYOTA", "COROLLA", "White", "AHTBB0000000000001", "2030-12-31"),
            listOf(mvl.vehicleRegistration, mvl.vehicleMake, mvl.vehicleModel, mvl.vehicleColour, mvl.vehicleVin, mvl.licenseExpiry))
        assertTrue(mvl.isValid)
        assertFalse(mvl.isDiskExpired)
        // Swapping the %MVL prefix for %L still parses the same fields. Moving the expiry into the
        // past sets isDiskExpired while the disc stays valid.
        val l = SAVehicleLicense(disc("ABC123GP").replace("%MVL", "%L").replace("2030-12-31", "2020-01-31"))
        assertEquals("ABC123GP", l.vehicleRegistration)
        assertTrue(l.isValid && l.isDiskExpired)
        // Any other prefix, here %QR, makes the disc invalid, and the registration is null rather
        // than read from the fields.
        val other = SAVehicleLicense(disc("ABC123GP").replace("%MVL", "%QR"))
        assertFalse(other.isValid)
        assertNull(other.vehicleRegistration)
    }

    /** The stand-in's config with [scanning] for device [device], fetched again. */
    private fun fetch(device: Int, scanning: String) {
        // Replaces the scanning config of gate config 3 with a single entry for the given device.
        // The agents list is cleared first so the wait below only ends once this fetch's answer
        // has been stored.
        backend.state.gateConfigs[3]!!.put("device_scanning_config", JSONArray().put(JSONObject().put("device_id", device).put("scanning", scanning)))
        GateConfig.boomGateAgentsConfig.clear()
        GateConfig.getConfig(context)
        waitUntil("gate config") { GateConfig.boomGateAgentsConfig.isNotEmpty() }
    }

    @Test
    fun gateConfigScanningDirections() {
        signIn()
        // Reads both flags anew on each call, since every fetch can change them.
        val flags = { listOf(GateConfig.allowCheckIn, GateConfig.allowCheckOut) }
        fetch(7, "Out")
        assertEquals(listOf(false, true), flags())
        // An "In" entry for another device, 99, does not turn check-in on; the flags stay as the
        // "Out" fetch for device 7 left them.
        fetch(99, "In")
        assertEquals(listOf(false, true), flags())
        fetch(7, "Both")
        assertEquals(listOf(true, true), flags())
    }

    @Test
    fun checkInErrorsEndOnResult() {
        signIn()
        val gateIn = launch(GateIn::class.java).get()
        // A QR code is not a licence disc, so GateIn goes to Result without any check-in tap.
        scan(gateIn, "QR-CODE-1234")
        assertEquals("Invalid License Disk", follow(gateIn, Result::class.java).text(R.id.txtMainMessage))

        val unknown = launch(GateIn::class.java).get()
        // NOP999GP gives a valid disc but matches no vehicle in the backend state, so the check-in
        // request fails and Result names the vehicle in its details.
        scan(unknown, disc("NOP999GP"))
        unknown.tap(R.id.btnCheckIn)
        val result = follow(unknown, Result::class.java)
        assertEquals("Check In Error", result.text(R.id.txtMainMessage))
        assertEquals("Unknown vehicle NOP999GP", result.text(R.id.txtMessageDetails))
    }

    @Test
    fun manualCheckOutWithoutCheckInEndsOnResult() {
        signIn()
        // The "out" direction extra makes ManualInput check out, and no log exists for ABC123GP in
        // this test, so the request is refused.
        val manual = launch(ManualInput::class.java, Intent(context, ManualInput::class.java).putExtra("direction", "out")).get()
        manual.type(R.id.edtRegistration, "ABC123GP")
        manual.tap(R.id.btnSubmit)
        val result = follow(manual, Result::class.java)
        assertEquals("Check Out Error", result.text(R.id.txtMainMessage))
        assertEquals("Vehicle ABC123GP is not checked in", result.text(R.id.txtMessageDetails))
    }

    @Test
    fun trailerMismatchReportEndsOnResultWithServersMessage() {
        signIn()
        val log = checkedIn()
        val screen = launch(TrailerScan::class.java, trailerIntent(TrailerScan::class.java, log)).get()
        // One of the two expected trailers is scanned. Logging a problem opens a confirm dialog,
        // and its positive button sends the mismatch report.
        scanTrailer(screen, "TRL001GP")
        screen.tap(R.id.btnLogProblem)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val result = follow(screen, Result::class.java)
        assertEquals("Failed trailer check", result.text(R.id.txtMainMessage))
        // The details are the server's message, listing the expected trailer CSV and what was
        // scanned.
        assertEquals("Mismatch recorded: expected TRL001GP,TRL002GP, scanned TRL001GP", result.text(R.id.txtMessageDetails))
        // The mismatch is stored against the log with the direction taken from the intent extras.
        assertEquals("in", log.mismatches.single().getString("direction"))
    }

    @Test
    fun trailerSubmitFailuresToastThriceThenResult() {
        signIn()
        val log = checkedIn()
        // The screen expects only TRL001GP; the schedule has two trailers, so the server refuses.
        val screen = launch(TrailerScan::class.java, trailerIntent(TrailerScan::class.java, log, "TRL001GP")).get()
        scanTrailer(screen, "TRL001GP")
        // Each of the first three refused submits only shows a toast with the server's error and
        // keeps the screen. The toast count is waited on because each request completes
        // asynchronously.
        for (n in 1..3) {
            screen.tap(R.id.btnSubmit)
            waitUntil("toast $n") { ShadowToast.shownToastCount() == n }
            assertEquals("Error: Bad Request", ShadowToast.getTextOfLatestToast())
        }
        // The fourth refusal leaves the screen for Result, with the error as headline and the
        // server's reason as details.
        screen.tap(R.id.btnSubmit)
        val result = follow(screen, Result::class.java)
        assertEquals("Bad Request", result.text(R.id.txtMainMessage))
        assertEquals("Trailers do not match", result.text(R.id.txtMessageDetails))
    }
}
