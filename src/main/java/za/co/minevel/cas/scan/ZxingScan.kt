/*
 * Runs a camera barcode scan through the ZXing IntentIntegrator and passes the decoded value back
 * to its caller. onCreate sets the heading from scanType, registers the result callback and then
 * launches the scan intent at once, so the scanner opens over this screen right away. A successful
 * scan returns the text and raw bytes with RESULT_OK, and a non-OK result returns RESULT_CANCELED.
 * The manual-entry button hands off to ManualInput with the direction extra instead of returning a
 * result.
 */
package za.co.minevel.cas.scan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.integration.android.IntentIntegrator
import za.co.minevel.cas.R
import za.co.minevel.cas.ui.gate.ManualInput

class ZxingScan : AppCompatActivity() {
    private lateinit var barcodeLauncher: ActivityResultLauncher<Intent>

    private val btnExit by lazy { findViewById<Button>(R.id.btnExit) }
    private val btnBack by lazy { findViewById<Button>(R.id.btnBack) }
    private val btnManual by lazy { findViewById<Button>(R.id.btnManualEntry) }
    private val txtMessage by lazy { findViewById<TextView>(R.id.txtMessage) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zxing_scan)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val returnIntent = Intent()
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finish()
            }
        })

        val scanType = intent.getStringExtra("scanType") ?: "vehicle"
        val direction = intent.getStringExtra("direction")
        val txtHeading = findViewById<TextView>(R.id.txtHeading)
        // Any scanType other than trailer, including a missing one that defaulted to vehicle, gets
        // the vehicle heading.
        if (scanType == "trailer") {
            Log.d("CAS", "Setting trailer text")
            txtHeading.text = getString(R.string.scan_trailer_disc)
        } else {
            Log.d("CAS", "Setting vehicle text")
            txtHeading.text = getString(R.string.scan_vehicle_disc)
        }

        barcodeLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // The manual-entry button is hidden as soon as the scanner returns OK. It
                    // stays hidden even in the branches below where this screen remains open.
                    btnManual.visibility = View.GONE

                    val data = result.data
                    // parseActivityResult reads the scanner's reply from the returned intent. If
                    // it yields null, this screen stays open silently. If it yields a result with
                    // null contents, this screen stays open and shows only the toast.
                    val scanResult = IntentIntegrator.parseActivityResult(result.resultCode, data)
                    if (scanResult != null) {
                        if (scanResult.contents == null) {
                            Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show()
                        } else {
                            val returnIntent = Intent()
                            Log.d("CAS:Zxing", "scanResult.contents: ${scanResult.contents}")
                            returnIntent.putExtra("barcode", scanResult.contents)
                            returnIntent.putExtra("barcodeBytes", scanResult.rawBytes)
                            setResult(Activity.RESULT_OK, returnIntent)
                            finish()
                        }
                    }
                } else {
                    val returnIntent = Intent()
                    setResult(Activity.RESULT_CANCELED, returnIntent)
                    finish()
                }
            }

        // The scan starts directly from onCreate. This works because barcodeLauncher was
        // registered just above, and launching before registration would fail.
        val scanIntegrator = IntentIntegrator(this)
        val intent = scanIntegrator.createScanIntent()
        barcodeLauncher.launch(intent)
        txtMessage.text = getString(R.string.scanning)

        btnExit.setOnClickListener {
            finish()
        }

        btnManual.setOnClickListener {
            val intent = Intent(this, ManualInput::class.java)
            intent.putExtra("direction", direction)
            startActivity(intent)
            // This screen finishes without setting a result, so its caller receives
            // RESULT_CANCELED while ManualInput carries on as a separate activity.
            finish()
        }

        btnBack.setOnClickListener {
            val returnIntent = Intent()
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
        }
    }
}
