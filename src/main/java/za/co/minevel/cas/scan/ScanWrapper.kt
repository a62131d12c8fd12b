/*
 * Routes a scan request to one of two scanner screens and passes the outcome back to the caller.
 * onCreate picks NewlandScan when State.DEVICE_TYPE matches a listed model and ZxingScan
 * otherwise, forwarding the scanType and direction extras. On success the callback copies the
 * barcode string and raw bytes into a new intent; any other outcome returns RESULT_CANCELED.
 * Either way this screen then finishes, so it stays open only as long as the child scanner does.
 */
package za.co.minevel.cas.scan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import za.co.minevel.cas.R
import za.co.minevel.cas.State

class ScanWrapper : AppCompatActivity() {
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

    private val btnExit by lazy { findViewById<Button>(R.id.btnExit) }
    private val btnBack by lazy { findViewById<Button>(R.id.btnBack) }
    private val txtMessage by lazy { findViewById<TextView>(R.id.txtMessage) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_wrapper)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val returnIntent = Intent()
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finish()
            }
        })

        // A missing scanType becomes vehicle here. A missing direction is forwarded as null.
        val scanType = intent.getStringExtra("scanType") ?: "vehicle"
        val direction = intent.getStringExtra("direction")
        val newlandDevices = listOf(
            "MT90",
            "NLS-MT90",
            "NLS-MT9052-GL",
            "NLS-MT9055-GL"
        )

        // The launcher is registered on every onCreate, before any launch, as the result API
        // requires. On recreation this new registration is what lets the still-open scanner's
        // result reach this callback.
        activityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                Log.d("CAS:ScanWrapper", "result: $result")
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                    val returnIntent = Intent()
                    returnIntent.putExtra("barcode", data?.getStringExtra("barcode"))
                    returnIntent.putExtra("barcodeBytes", data?.getByteArrayExtra("barcodeBytes"))
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                } else {
                    val returnIntent = Intent()
                    setResult(Activity.RESULT_CANCELED, returnIntent)
                    finish()
                }
            }

        // The match is exact and case-sensitive, so a model reported as mt90 falls through to
        // ZxingScan.
        val isNewlandDevice = newlandDevices.contains(State.DEVICE_TYPE)
        if (savedInstanceState != null) {
            // Recreated with saved state: the scanner launched before is still open above it.
        } else if (isNewlandDevice) {
            val intent = Intent(this, NewlandScan::class.java)
            intent.putExtra("scanType", scanType)
            intent.putExtra("direction", direction)
            activityResultLauncher.launch(intent)
        } else {
            val intent = Intent(this, ZxingScan::class.java)
            intent.putExtra("scanType", scanType)
            intent.putExtra("direction", direction)
            activityResultLauncher.launch(intent)
        }

        // Finishing without setResult gives the caller RESULT_CANCELED with no data, which is
        // Android's default. That is the same outcome as back.
        btnExit.setOnClickListener {
            finish()
        }

        btnBack.setOnClickListener {
            val returnIntent = Intent()
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
        }
    }
}
