/*
 * Shows a scan screen, waits for a barcode broadcast from the scanner, and returns the result to
 * the calling activity through setResult. onCreate picks the heading from the scanType extra and
 * sets the scanner's output mode; the receiver is registered in onResume and removed in onPause,
 * so results arrive only while the screen is in front. The first "ok" result finishes with
 * RESULT_OK carrying the decoded text and raw bytes, and other broadcasts finish with
 * RESULT_CANCELED.
 */
package za.co.minevel.cas.scan

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.nlscan.android.scan.ScanManager
import java.nio.charset.Charset
import za.co.minevel.cas.R
import za.co.minevel.cas.ui.gate.Direction
import za.co.minevel.cas.ui.gate.ManualInput

class NewlandScan : AppCompatActivity() {
    /**
     * Assigned in onCreate before initView, whose !! depends on that order.
     */
    private var mScanMgr: ScanManager? = null
    private var mContext: Context? = null


    private val btnBack: Button by lazy { findViewById(R.id.btnBack) }
    private val btnManual: Button by lazy { findViewById(R.id.btnManualEntry) }
    /**
     * Never reset, so once one result is accepted every later broadcast to this instance goes to
     * sendError.
     */
    private var receivedCount = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_newland_scan)

        // Any value other than "trailer", including a missing extra, shows the vehicle heading.
        val scanType = intent.getStringExtra("scanType") ?: "vehicle"
        val direction = intent.getStringExtra("direction")
        val txtHeading = findViewById<TextView>(R.id.txtHeading)
        if (scanType == "trailer"){
            Log.d("CAS","Setting trailer text")
            txtHeading.text = getString(R.string.scan_trailer_disc)
        } else {
            Log.d("CAS","Setting vehicle text")
            txtHeading.text = getString(R.string.scan_vehicle_disc)
        }

        mScanMgr = ScanManager.getInstance()
        mContext = applicationContext
        initView()


        // No result is set, so the calling activity receives RESULT_CANCELED; the direction extra
        // is not forwarded here.
        btnBack.setOnClickListener {
            val intent = Intent(this, Direction::class.java)
            startActivity(intent)
            finish()
        }
        btnManual.setOnClickListener {
            val intent = Intent(this, ManualInput::class.java)
            // Forwards the direction extra, which may be null.
            intent.putExtra("direction",direction)
            startActivity(intent)
            finish()
        }



    }

    private val mResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val scanStatus = intent.getStringExtra("SCAN_STATE")

            // Only the first successful scan result is handled; anything else ends with an error
            if (scanStatus != null && receivedCount == 0
                && "ok" == scanStatus && "com.android.action.SEND_SCAN_RESULT" == action) {
                btnManual.visibility = View.GONE
                receivedCount++
                val barBytes: ByteArray? = intent.getByteArrayExtra("scan_result_one_bytes")
                val codeBytes: ByteArray? = intent.getByteArrayExtra("scan_result_two_bytes")

                try {
                    var barString: String? = null
                    var codeString: String? = null

                    // When the first array is missing, no result is set and the activity stays
                    // open, yet receivedCount already blocks any further result.
                    if (barBytes != null) {
                        // processResult calls finish(), which does not stop this method, so the
                        // second array is still decoded and both strings are logged.
                        barString = String(barBytes, Charset.forName("GBK"))
                        processResult(barString, barBytes)
                    }

                    if (codeBytes != null) {
                        codeString = String(codeBytes, Charset.forName("GBK"))
                    }

                    barString = barString ?: ""
                    codeString = codeString ?: ""

                    Log.d("CAS", barString)
                    Log.d("CAS", codeString)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("CAS","NONE")
                    sendError()
                }
            } else {
                // Reached for a non-ok or missing status, another action, or any broadcast after
                // the first accepted one.
                sendError()
            }
        }
    }


    private fun initView() {
        mScanMgr!!.setOutpuMode(3)
    }

    override fun onPause() {
        super.onPause()
        unRegisterReceiver()
    }

    override fun onResume() {
        super.onResume()
        registerReceiver()
    }

    private fun unRegisterReceiver() {
        try {
            // unregisterReceiver throws when the receiver is not registered, so the exception is
            // caught and printed.
            unregisterReceiver(mResultReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun registerReceiver() {
        val iFilter = IntentFilter("com.android.action.SEND_SCAN_RESULT")
        registerReceiver(mResultReceiver, iFilter)

    }

    private fun processResult(scanResult: String, decodeBytes: ByteArray) {
       val intent = Intent().apply {
            putExtra("barcode", scanResult)
            putExtra("barcodeBytes", decodeBytes)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Finishes with RESULT_CANCELED and an empty intent, then shows a toast through this activity.
     */
    private fun sendError() {
        Log.e("CAS:ScanWrapper", "End the activity")
        val intent = Intent()
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
        Toast.makeText(this, "Scan error, try again", Toast.LENGTH_SHORT).show()
    }
}
