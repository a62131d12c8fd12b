/*
 * Logs a user in by posting the username, password and a source string built from the logged-in
 * device's IMEI as a JSON body to the user auth endpoint. A token in the reply is wrapped in User,
 * whose roles decide whether gate and incident configuration is fetched, and is then placed in
 * State.user. The activity then finishes and returns to the screen that started it. State.device
 * must already be set, because the source string reads it with !!.
 */
package za.co.minevel.cas.ui.views

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject
import za.co.minevel.cas.CAS
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.config.GateConfig
import za.co.minevel.cas.config.IncidentConfig
import za.co.minevel.cas.state.User

class LoginUser : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login_user)

    val edtUsername = findViewById<EditText>(R.id.edtUsername)
    val edtPassword = findViewById<EditText>(R.id.edtPassword)
    val txtFeedback = findViewById<TextView>(R.id.txtFeedback)
    val btnLogin = findViewById<Button>(R.id.btnLogin)

    val sharedPref = applicationContext.getSharedPreferences("AppPrefs", MODE_PRIVATE)
    val editor = sharedPref.edit()

    btnLogin.setOnClickListener {

      txtFeedback.text = getText(R.string.logging_in)
      // The error listener, or a reply without a token, enables it again; success finishes the activity.
      btnLogin.isEnabled = false

      val requestQueue = (application as CAS).requestQueue
      val url = "${Config.BASE_URL}api/auth/user"

      val json = JSONObject()
      try {
        json.put("username", edtUsername.text.toString())
        json.put("password", edtPassword.text.toString())
        // An IMEI of 123, for example, gives the source "device:123".
        json.put("source", "device:${State.device!!.imei}")
      } catch (e: JSONException) {
        e.printStackTrace()
      }

      // JsonObjectRequest sends the JSON as the body and parses the reply, so a reply that isn't
      // JSON goes to the error listener rather than to the try below.
      val jsonObjReq = JsonObjectRequest(
        Request.Method.POST, url, json,

        Response.Listener<JSONObject> { response ->
          if (Config.DEBUG) Log.d("CAS", "LOGIN RESPONSE: $response")

          try {
            val token = response.getString("token")
            if (Config.DEBUG) {
              Log.d("CAS", "userToken set to: $token")
            }
            // This put is only written by the apply further down, so if anything before that
            // throws, the catch leaves no token saved.
            editor.putString("userToken", token)
            val user = User(token)

            // The role configuration fetches get this activity as their context and run before
            // State.user is set.
            if (user.hasGateRole) {
              GateConfig.getConfig(this)
            }

            if (user.hasIncidentRole) {
              IncidentConfig.getConfig(this)
            }

            State.user = user

            editor.apply()
            finish()
          } catch (e: JSONException) {
            e.printStackTrace()
            txtFeedback.setTextColor(Color.RED)
            txtFeedback.text = "Unknown error occurred"
            btnLogin.isEnabled = true
          }
        },

        Response.ErrorListener { error: VolleyError ->
          Log.e("CAS", "Login error: $error")
          txtFeedback.setTextColor(Color.RED)
          // A timeout or a failed connection has no networkResponse, so the branches below change
          // nothing and network_error stays shown.
          if (error.networkResponse == null) {
            txtFeedback.setText(getString(R.string.network_error))
          }
          val statusCode = error.networkResponse?.statusCode
          // There is no 401 branch here, so a 401 falls to the else branch and shows the server's
          // "message" field, or "Unknown error occurred".
          if (statusCode == 400) {
            txtFeedback.text = getString(R.string.bad_request)
          } else {
            error.networkResponse?.data?.let { data ->
              Log.d("CAS", "Error data: $data")
              val errorData = String(data, Charsets.UTF_8)
              val errorJson = try { JSONObject(errorData) } catch (e: JSONException) { JSONObject() }
              Log.e("Volley Error", "Error data: $errorData")

              // view the error message
              txtFeedback.text = errorJson.optString("message", "Unknown error occurred")
            }
          }

          // The button is enabled again whatever the status, so the user can retry.
          btnLogin.isEnabled = true

        }

      )
      requestQueue.add(jsonObjReq)
    }
  }
}
