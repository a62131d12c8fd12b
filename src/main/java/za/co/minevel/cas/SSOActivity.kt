/*
 * Handles the create-incident action sent by another app: it takes a JWT, trip number and
 * destination from the intent and opens the NewIncident screen as a UniTrack user. A JWT equal to
 * the one saved in the AppPrefs preferences reuses the saved user token and trip number with no
 * network call. Any other JWT goes to loginUser, which posts it to the UniTrack auth endpoint. Its
 * success callback saves the returned token, the JWT and the trip number, so the next launch with
 * that same JWT takes the short path.
 */
package za.co.minevel.cas

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONException
import org.json.JSONObject

import za.co.minevel.cas.state.UniTrackUser
import za.co.minevel.cas.ui.incident.NewIncident

class SSOActivity : AppCompatActivity() {
    /**
     * Set only on the SSO_CREATE_INCIDENT path; reading these lateinit fields on any other path
     * throws.
     */
    private lateinit var jwt: String
    private lateinit var tripNumber: String
    private lateinit var destinationLocation: String

    companion object {
        const val SSO_CREATE_INCIDENT = "za.co.minevel.cas.CREATEINCIDENT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso)
        val action = intent.action

        when (action) {
            SSO_CREATE_INCIDENT -> {
                Log.d("CAS", "SSO Create Incident requested")
                val appPrefs = applicationContext.getSharedPreferences("AppPrefs", MODE_PRIVATE)
                val uniTrackUserToken = appPrefs.getString("uniTrackUserToken", "")!!

                // Check for required JWT extra
                if (!intent.hasExtra("jwt")) {
                    Log.d("CAS", "JWT not found in intent")
                    finish()
                    return
                }

                // toString() and the string templates turn a null extra into the text "null", so
                // none of these three fields is ever null.
                jwt = intent.getStringExtra("jwt").toString()
                tripNumber = "${intent.getStringExtra("trip_number")}"
                destinationLocation = "${intent.getStringExtra("destination_location")}"

                // Fast path: for example, "A" was saved at the last successful login and "A" is
                // sent again. The trip number from the intent is then replaced by the saved one,
                // so the trip stored at that login wins.
                if (jwt.isNotEmpty() && uniTrackUserToken == jwt) {
                    tripNumber = appPrefs.getString("uniTrackTripNumber", "")!!
                    val userToken = appPrefs.getString("userToken", "")!!
                    State.uniUser = UniTrackUser(userToken)
                    val intent = Intent(this, NewIncident::class.java)
                    intent.putExtra("uniTrackDeviceType", "UNI_TRACK")
                    intent.putExtra("uniTrackTripNumber", tripNumber)
                    startActivity(intent)
                    finish()
                    return
                }else {
                    // loginUser only queues the request and returns; its callbacks later start
                    // NewIncident or just finish.
                    loginUser(jwt, destinationLocation)
                    finish()
                    return
                }
            }
            else -> {
                // Any other action is only logged.
                Log.e("CAS", "Unknown action: $action")
            }
        }

    }
    /**
     * Posts the JWT and destination as JSON to Config.BASE_URL plus api/auth/unitrack through the
     * app's shared Volley queue. It reads tripNumber from the field, so onCreate must set it
     * first.
     */
    private fun loginUser(jwt: String?, destinationLocation: String?) {
        // Check if JWT is null or empty
        if (jwt.isNullOrEmpty()) {
            Log.e("CAS", "JWT is null or empty")
            return
        }

        val appPrefs = applicationContext.getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val editor = appPrefs.edit()
        val queue = (application as CAS).requestQueue
        val url = "${Config.BASE_URL}api/auth/unitrack"

        // Create JSON object with non-null JWT
        val jsonObject = JSONObject().apply {
            try {
                put("jwt", jwt)
                put("destination_location", destinationLocation)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val jsonObjReq = JsonObjectRequest(
            Request.Method.POST, url, jsonObject,
            { response ->
                Log.d("CAS", "LOGIN RESPONSE received")
                try {
                    // A response without a token key throws JSONException here, which closes the
                    // activity without saving anything or opening NewIncident.
                    val token = response.getString("token")
                    editor.run {
                        putString("userToken", token)
                        // Saving the JWT is what lets a later launch with the same JWT skip this
                        // request.
                        putString("uniTrackUserToken", jwt)
                        putString("uniTrackTripNumber", tripNumber)
                        State.uniUser = UniTrackUser(token)
                        // State.uniUser is already set in memory, so NewIncident does not depend
                        // on apply() having finished its background write.
                        apply()
                    }
                    startActivity(Intent(this, NewIncident::class.java).apply {
                        putExtra("uniTrackDeviceType", "UNI_TRACK")
                        putExtra("uniTrackTripNumber", tripNumber)
                    })
                    finish()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    finish()
                }
            },
            { error ->
                Log.e("CAS", "Login error: $error")
                // Network or HTTP errors are logged and the activity closes; the saved preferences
                // stay unchanged.
                finish()
            }
        )
        queue.add(jsonObjReq)
    }
}
