/*
 * Logs a device in with a username and password and posts them as form fields, along with device
 * readings from State, to the device auth endpoint through the application's shared Volley queue.
 * A reply carrying a token saves it under "deviceToken" in the "AppPrefs" preferences, sets
 * State.device and opens MainActivity. Failed requests are turned into feedback text according to
 * the HTTP status. A second button, hidden when State.IMEI is null, only records "device" as the
 * imeiSource preference.
 */
package za.co.minevel.cas.ui.views

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject
import za.co.minevel.cas.CAS
import za.co.minevel.cas.Config
import za.co.minevel.cas.MainActivity
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.state.Device

class LoginDevice : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login_method)

    val edtUsername = findViewById<EditText>(R.id.edtUsername)
    val edtPassword = findViewById<EditText>(R.id.edtPassword)
    val txtFeedback = findViewById<TextView>(R.id.txtFeedback)
    val btnLogin = findViewById<Button>(R.id.btnLogin)
    val btnUseIMEI = findViewById<Button>(R.id.btnUseIMEI)

    val sharedPref = applicationContext.getSharedPreferences("AppPrefs", MODE_PRIVATE)
    // One editor serves both click handlers, and each apply() writes every change still pending on
    // it, so a put from an earlier click is saved with the next apply.
    val editor = sharedPref.edit()

    // if not available hide useIMEI
    if (State.IMEI == null) {
      btnUseIMEI.visibility = View.GONE
    }

    btnUseIMEI.setOnClickListener {
      Log.e("CAS", "btnUseIMEI clicked")
      // The click stores the preference and logs State.IMEI and the base URL; it sends no request.
      editor.putString("imeiSource", "device")
      editor.apply()
      Log.e("CAS", "btnUseIMEI clicked - getLicenses" + State.IMEI)
      Log.e("CAS", "btnUseIMEI clicked - BASEURL${Config.BASE_URL}")
    }

    btnLogin.setOnClickListener {
      // Disabled to stop repeat submissions while the request is in flight. The error listener,
      // or a reply without a token, enables it again, because success finishes this activity.
      btnLogin.isEnabled = false
      txtFeedback.text = getString(R.string.logging_in)
      // The field values are copied when the button is clicked, so getParams sends what was typed
      // at that moment even if the fields change before the body is built.
      val imei = edtUsername.text.toString()
      val password = edtPassword.text.toString()

      val requestQueue = (application as CAS).requestQueue
      // BASE_URL is joined with no separator, so it has to end with a slash for the path to end in
      // /api/auth/device.
      val url = "${Config.BASE_URL}api/auth/device"

      Log.e("CAS", "LOGIN URL: $url")

      val listener = Response.Listener<String> { response ->
        Log.d("CAS", "LOGIN RESPONSE received")
        try {
          val jsonObject = JSONObject(response)
          // A body that isn't JSON makes the constructor above throw, and a missing "token" makes
          // getString throw, so both cases reach the catch below.
          val deviceToken = jsonObject.getString("token")
          Log.d("CAS", "deviceToken set")
          editor.putString("deviceToken", deviceToken)
          editor.apply()
          // The token is put in preferences and in State before MainActivity starts, so both hold
          // it when the next screen runs.
          State.device = Device(deviceToken)
          val intent = Intent(this, MainActivity::class.java)
          startActivity(intent)
          finish()
        } catch (e: JSONException) {
          e.printStackTrace()
          txtFeedback.setTextColor(Color.RED)
          txtFeedback.text = "Unknown error occurred"
          btnLogin.isEnabled = true
        }
      }

      val errorListener = Response.ErrorListener { error: VolleyError ->
        Log.e("CAS", "Login error: $error")
        txtFeedback.setTextColor(Color.RED)
        // A timeout or a failed connection carries no networkResponse, so statusCode below is null
        // and the data block is skipped, leaving this network_error text in place.
        if (error.networkResponse == null) {
          txtFeedback.text = getString(R.string.network_error)
        }
        val statusCode = error.networkResponse?.statusCode
        // For example, a 500 reply falls through to the else branch and shows the server's
        // message.
        if (statusCode == 400) {
          txtFeedback.text = getString(R.string.bad_request)
        } else if (statusCode == 401) {
          txtFeedback.text = getString(R.string.invalid_credentials)
        } else {
          // Any other status shows the server's "message" field, or "Unknown error occurred" when
          // that field is absent or the body isn't JSON.
          error.networkResponse?.data?.let { data ->
            val errorData = String(data, Charsets.UTF_8)
            // The empty fallback object makes optString return its default, so text that isn't
            // JSON still yields a message.
            val errorJson = try { JSONObject(errorData) } catch (e: JSONException) { JSONObject() }
            Log.e("Volley Error", "Error data: $errorData")

            // view the error message
            txtFeedback.text = errorJson.optString("message", "Unknown error occurred")
          }
        }

        btnLogin.isEnabled = true

      }

      val stringRequest = object : StringRequest(Method.POST, url, listener, errorListener) {
        // Volley calls getParams when it builds the request body, so the GPS and battery values in
        // State are read at that point and sent as their toString text.
        override fun getParams(): MutableMap<String, String> {
          val params = HashMap<String, String>()
          params["username"] = imei
          params["password"] = password
          params["app_version"] = State.APP_VERSION
          params["gps_long"] = State.gpsLong.toString()
          params["gps_lat"] = State.gpsLat.toString()
          params["device_type"] = State.DEVICE_TYPE
          params["battery_percent"] = State.BATTERY_PERCENTAGE.toString()
          params["battery_charging"] = State.BATTERY_CHARGING.toString()
          return params
        }
      }
      // add() returns at once, and Volley delivers the reply or error to the listeners above on
      // the main thread.
      requestQueue.add(stringRequest)
    }
  }
}
