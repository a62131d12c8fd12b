/*
 * Covers two ways in from other apps. SSOActivity receives a jwt on SSO_CREATE_INCIDENT and opens
 * NewIncident for the trip user. ScanWrapper hands scanning to NewlandScan, which reads the
 * scanner's result broadcast. deviceType writes State's DEVICE_TYPE to pick the MT90 model. @After
 * puts Build.DEVICE back so that later tests see the host's value.
 */
package za.co.minevel.cas

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.widget.Spinner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sun.misc.Unsafe
import za.co.minevel.cas.scan.NewlandScan
import za.co.minevel.cas.scan.ScanWrapper
import za.co.minevel.cas.standin.BackendState
import za.co.minevel.cas.ui.incident.NewIncident

class ScanAndSsoTest : AppTestBase() {
    /**
     * This is the broadcast action NewlandScan listens on; SCAN_STATE and scan_result_one_bytes
     * carry the outcome.
     */
    private val scanResult = "com.android.action.SEND_SCAN_RESULT"

    /** State keeps Build.DEVICE from its first use, so the model is put where ScanWrapper reads it. */
    private fun deviceType(name: String) {
        val field = State::class.java.getDeclaredField("DEVICE_TYPE")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        // Unsafe writes the name straight into the static slot located by staticFieldBase and
        // staticFieldOffset.
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), name)
    }

    @After
    fun restoreDeviceType() = deviceType(Build.DEVICE)

    /**
     * The jwt extra is left out entirely when null, which gives the no-jwt case.
     */
    private fun sso(jwt: String?) = Intent(SSOActivity.SSO_CREATE_INCIDENT).setClass(context, SSOActivity::class.java)
        .apply { if (jwt != null) putExtra("jwt", jwt) }

    @Test
    fun tripAppReportOpensNewIncidentForTheTripUser() {
        // An empty jwt, while no trip token is stored yet, matches nothing and opens nothing.
        assertNull(shadowOf(launch(SSOActivity::class.java, sso("")).get()).nextStartedActivity)

        // The incoming token carries user_id 42 and device_id 12 and expires in an hour.
        val data = JSONObject().put("user_id", 42).put("device_id", 12)
        val jwt = BackendState.jwt(JSONObject().put("exp", System.currentTimeMillis() / 1000 + 3600).put("data", data))
        val incident = follow(launch(SSOActivity::class.java, sso(jwt)).get(), NewIncident::class.java)
        assertEquals("UNI_TRACK", incident.intent.getStringExtra("uniTrackDeviceType"))
        assertEquals(12, State.uniUser!!.device_id)
        val categories = incident.findViewById<Spinner>(R.id.spinCategory)
        // The categories load asynchronously; the test waits for all three, the third of which is
        // Security.
        waitUntil("the site's categories") { categories.adapter?.count == 3 }
        assertEquals("Security", categories.adapter.getItem(2))

        // The same jwt again: the stored token is used without a new exchange.
        val token = prefs().getString("userToken", "")
        // Clearing uniUser makes the second launch rebuild it from the token stored by the first.
        State.uniUser = null
        val again = launch(SSOActivity::class.java, sso(jwt)).get()
        assertEquals(NewIncident::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertEquals(token, State.uniUser!!.getJWT())

        val none = launch(SSOActivity::class.java, sso(null)).get()
        // With no jwt, the screen finishes and starts nothing.
        assertTrue(none.isFinishing)
        assertNull(shadowOf(none).nextStartedActivity)
    }

    @Test
    fun newlandDeviceReturnsTheScannedBarcode() {
        deviceType("MT90")
        val wrapper = launch(ScanWrapper::class.java, Intent(context, ScanWrapper::class.java).putExtra("direction", "in")).get()
        val started = shadowOf(wrapper).nextStartedActivityForResult
        assertEquals(NewlandScan::class.java.name, started.intent.component!!.className)
        val scan = launch(NewlandScan::class.java, started.intent).get()
        // The scanner reports SCAN_STATE ok with the code as bytes; idle() delivers the broadcast
        // on the main looper.
        context.sendBroadcast(Intent(scanResult).putExtra("SCAN_STATE", "ok").putExtra("scan_result_one_bytes", "ABC123GP".toByteArray()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)

        // NewlandScan's result is handed back to ScanWrapper, which finishes with the barcode as a
        // string extra.
        shadowOf(wrapper).receiveResult(started.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertTrue(wrapper.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(wrapper).resultCode)
        assertEquals("ABC123GP", shadowOf(wrapper).resultIntent.getStringExtra("barcode"))
    }

    @Test
    fun failedNewlandScanCancelsWithToast() {
        val scan = launch(NewlandScan::class.java).get()
        // A fail state finishes the scan screen with RESULT_CANCELED and a toast, and returns no
        // barcode.
        context.sendBroadcast(Intent(scanResult).putExtra("SCAN_STATE", "fail"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
        assertEquals("Scan error, try again", ShadowToast.getTextOfLatestToast())
    }
}
