/*
 * Drives a vehicle check-out from a licence disc scan. onCreate checks the login first, then
 * registers the scan result handler and launches ScanWrapper at once. A valid disc fills the
 * screen and stores the raw barcode, and the Check out button decodes that barcode again to build
 * the JSON it hands to postVehicleAccess. scanStarted is fixed when the activity is built, so
 * every rescan on the same screen reports the same start time.
 */
package za.co.minevel.cas.ui.gate

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.helper.SAVehicleLicense
import za.co.minevel.cas.helper.Util
import za.co.minevel.cas.scan.ScanWrapper
import za.co.minevel.cas.ui.views.Result
import java.time.Instant

/**
 * GateIn's counterpart for vehicles leaving: scans the disc, shows it and posts the check-out.
 */
class GateOut : AppCompatActivity() {
    private val btnBack by lazy { findViewById<Button>(R.id.btnBack) }
    private val txtMessage by lazy { findViewById<TextView>(R.id.txtMessage) }
    private val txtColour by lazy { findViewById<TextView>(R.id.txtColour) }
    private val txtMake by lazy { findViewById<TextView>(R.id.txtMake) }
    private val txtModel by lazy { findViewById<TextView>(R.id.txtModel) }
    private val txtCheckedIn by lazy { findViewById<TextView>(R.id.txtCheckedIn) }
    private val txtHeader by lazy { findViewById<TextView>(R.id.txtHeading) }
    private val imageArrow by lazy { findViewById<ImageView>(R.id.imgArrow) }
    private val btnCheckout by lazy { findViewById<Button>(R.id.btnCheckout) }
    // Shown, and sent as access_out_started_at, like GateIn's check-in time.
    private val scanStarted = Instant.now().toString()
    private lateinit var barcodeLauncher: ActivityResultLauncher<Intent>
    /**
     * Set only when a scanned disc decodes to a registration; checkOut decodes this string again
     * instead of keeping the SAVehicleLicense.
     */
    private var scannedBarcode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gate_out)

        // Returning straight after finish means no launcher is registered and no scan is started
        // for a screen that is closing.
        if (!Util().checkLoggedIn()) {
            finish()
            return
        }

        // Registered in onCreate, before the activity starts, as the result API requires; scan()
        // depends on this lateinit being set.
        barcodeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val barcode = result.data?.getStringExtra("barcode")
            // Any result but RESULT_OK, such as backing out of the scanner, closes the screen;
            // RESULT_OK without a barcode extra leaves the screen as it was.
            if (result.resultCode != RESULT_OK) {
                finish()
            } else if (barcode != null) {
                checkRegistration(barcode)
            }
        }
        scan()

        btnCheckout.setOnClickListener {
            checkOut()
        }
        btnBack.setOnClickListener {
            finish()
        }
        imageArrow.setOnClickListener {
            scan()
        }
    }

    private fun scan() {
        barcodeLauncher.launch(Intent(this, ScanWrapper::class.java)
            .putExtra("scanType", "vehicle").putExtra("direction", "out"))
    }

    private fun checkRegistration(barcode: String) {
        val licenceDisk = SAVehicleLicense(barcode)
        // A null registration means the disc did not decode, so the guard is sent to an error
        // Result and this screen closes rather than offering a rescan.
        if (licenceDisk.vehicleRegistration == null) {
            val intent = Intent(this, Result::class.java)
            intent.putExtra("state", "error")
            intent.putExtra("message", "Invalid License Disk")
            intent.putExtra("messageDetails", "Expected a valid South African vehicle license disk barcode")
            startActivity(intent)
            finish()
        } else {
            // Keep the raw barcode for checkOut, swap the scan arrow and heading for the Check out
            // button, and show the decoded vehicle details.
            scannedBarcode = barcode
            btnCheckout.visibility = View.VISIBLE
            imageArrow.visibility = View.GONE
            txtHeader.visibility = View.GONE
            txtMessage.text = getString(R.string.checking_out, licenceDisk.vehicleRegistration)
            txtColour.text = licenceDisk.vehicleColour
            txtMake.text = licenceDisk.vehicleMake
            txtModel.text = licenceDisk.vehicleModel
            txtCheckedIn.text = scanStarted
            Log.d("CAS", "Checking out ${licenceDisk.vehicleRegistration}")
        }
    }

    private fun checkOut() {
        val licenceDisk = SAVehicleLicense(scannedBarcode)
        val json = JSONObject()
        json.put("registration", licenceDisk.vehicleRegistration)
        json.put("license_expiry", licenceDisk.licenseExpiry)
        json.put("make", licenceDisk.vehicleMake)
        json.put("model", licenceDisk.vehicleModel)
        json.put("colour", licenceDisk.vehicleColour)
        // State.device must already be set; if it is null, the !! throws here.
        json.put("imei", State.device!!.imei)
        json.put("vin", licenceDisk.vehicleVin)
        json.put("gps_lat", State.gpsLat.toString())
        json.put("gps_long", State.gpsLong.toString())
        json.put("access_out_started_at", scanStarted)
        // btnCheckout is disabled while the request runs, so a second tap cannot post twice.
        postVehicleAccess(json, "out", btnCheckout)
    }
}
