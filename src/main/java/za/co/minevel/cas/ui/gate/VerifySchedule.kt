/*
 * Holds the boom gate back behind a manual check of four schedule fields. The registration JSON
 * extra fills four text views with optString, so a missing field shows empty. Submit stays
 * disabled until all four boxes are ticked, then passes the direction, registration and logId on
 * to Result.
 */
package za.co.minevel.cas.ui.gate

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import za.co.minevel.cas.R
import za.co.minevel.cas.ui.views.Result

/**
 * Shows the schedule's driver, trip and waybill for the guard to tick off; Submit, once all are
 * ticked, ends on Result with the open boom gate button.
 */
class VerifySchedule : AppCompatActivity() {
    private val chkDriverName by lazy { findViewById<CheckBox>(R.id.chkDriverName) }
    private val chkDriverId by lazy { findViewById<CheckBox>(R.id.chkDriverId) }
    private val chkTripNumber by lazy { findViewById<CheckBox>(R.id.chkTripNumber) }
    private val chkWaybillNumber by lazy { findViewById<CheckBox>(R.id.chkWaybillNumber) }
    private val txtDriverName by lazy { findViewById<TextView>(R.id.txtDriverName) }
    private val txtDriverId by lazy { findViewById<TextView>(R.id.txtDriverId) }
    private val txtTripNumber by lazy { findViewById<TextView>(R.id.txtTripNumber) }
    private val txtWaybillNumber by lazy { findViewById<TextView>(R.id.txtWaybillNumber) }
    private val btnSubmit by lazy { findViewById<Button>(R.id.btnSubmit) }
    private val btnBack by lazy { findViewById<Button>(R.id.btnBack) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_schedule)
        // The registration extra is required; without it the !! throws and the screen does not
        // open.
        val registration = JSONObject(intent.getStringExtra("registration")!!)
        txtDriverName.text = registration.optString("driver_name")
        txtDriverId.text = registration.optString("id_number")
        txtTripNumber.text = registration.optString("trip_number")
        txtWaybillNumber.text = registration.optString("waybill_number")

        val checks = listOf(chkDriverName, chkDriverId, chkTripNumber, chkWaybillNumber)
        btnSubmit.isEnabled = false
        for (chk in checks) {
            // Each change checks all four boxes again, so unticking any one disables Submit.
            chk.setOnCheckedChangeListener { _, _ -> btnSubmit.isEnabled = checks.all { it.isChecked } }
        }
        btnSubmit.setOnClickListener {
            // Only "out" gives the check-out message; anything else, including a missing extra,
            // reads as a check-in.
            val out = intent.getStringExtra("direction") == "out"
            // A missing logId extra is passed on as "0".
            startActivity(Intent(this, Result::class.java)
                .putExtra("state", "success")
                .putExtra("message", if (out) "Vehicle checked out" else "Vehicle checked in")
                .putExtra("messageDetails", registration.optString("registration"))
                .putExtra("utilityFunction", "openBoomGate")
                // Result and BoomGate read logId as a String.
                .putExtra("logId", intent.getIntExtra("logId", 0).toString()))
            finish()
        }
        btnBack.setOnClickListener {
            // Back opens Direction and closes this screen, rather than only closing it.
            startActivity(Intent(this, Direction::class.java))
            finish()
        }
    }
}
