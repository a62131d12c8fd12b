/*
 * Builds Volley requests against the backend and adds them to the request queue held by the CAS
 * application object, so callers must pass a context whose application is CAS. Location uploads
 * read GPS, battery and device data from State and authenticate with the device's JWT as a bearer
 * token. Responses are only logged; decodeError is the separate step that turns a failed request's
 * VolleyError into a title and details text for the user.
 */
package za.co.minevel.cas.network

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import org.json.JSONException
import org.json.JSONObject
import za.co.minevel.cas.CAS
import za.co.minevel.cas.Config
import za.co.minevel.cas.State

class API {
    fun sendLocation(context: Context) {
        // Without a logged-in device there is no id or JWT to send, and the later !! dereferences
        // would throw.
        if (State.device === null || !State.device!!.loggedIn) {
            Log.e("CAS", "State.device is null or login is expired")
            return
        }

        val queue = (context.applicationContext as CAS).requestQueue
        val url = "${Config.BASE_URL}api/v1/device-locations"
        val jsonObject = JSONObject()
        // A JSONException is only printed, so the request still goes out with the fields added
        // before the failure.
        try {
            jsonObject.put("gps_lat",State.gpsLat)
            jsonObject.put("gps_long",State.gpsLong)
            jsonObject.put("battery_percent",State.BATTERY_PERCENTAGE)
            jsonObject.put("battery_charging",State.BATTERY_CHARGING)
            jsonObject.put("device_id",State.device!!.id)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val jsonObjReq = object : JsonObjectRequest(Request.Method.POST, url, jsonObject,
            Response.Listener { response ->
                Log.d("CAS", "LOGIN RESPONSE: $response")
            },
            Response.ErrorListener { error ->
                Log.e("CAS", "Login error: $error")
            }
        ) {
            // Volley calls this when it performs the request, so the JWT is read from State.device
            // at send time rather than when the request is queued.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer ${State.device!!.getJWT()}"
                return headers
            }
        }

        queue.add(jsonObjReq)
    }

    fun getRequest(context: Context) {

        val params = mapOf("param1" to "value1", "param2" to "value2")

        // Pairs are joined as key=value with & and no URL encoding, giving
        // param1=value1&param2=value2 here.
        val urlWithParams = "http://192.168.1.192:8001?${params.map { "${it.key}=${it.value}" }.joinToString("&")}"

        val stringRequest = object : StringRequest(
            Request.Method.GET,
            urlWithParams,
            Response.Listener { response ->
                Log.d("CAS", "Response: $response")
            },
            Response.ErrorListener { error ->
                Log.e("CAS", "Error: $error")
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers.put("Authorization", "Bearer YourAuthToken")
                return headers
            }
        }

        val requestQueue = (context.applicationContext as CAS).requestQueue
        requestQueue.add(stringRequest)
    }

    fun decodeError(error: VolleyError, callback: (String, String) -> Unit) {
        // These defaults are returned when there is no network response or its status is not one
        // of the four handled below.
        var message = "Error"
        var messageDetails = ""

        when (error.networkResponse?.statusCode) {
            400 -> {
                message = "Bad Request"
                messageDetails = "Please try again"
            }
            401 -> {
                message = "Unauthorized"
                messageDetails = "Please login again"
            }

            404 -> {
                message = "Not Found"
                messageDetails = "Please try again"
            }

            500 -> {
                message = "Server Error"
                messageDetails = "Please try again"
            }
        }

        // Checked after the status mapping so a timeout always replaces the title.
        if (error is TimeoutError) {
            message = "Network Error"
            messageDetails = "Please try again"
        }
        error.networkResponse?.let { response ->
            response.data?.let { data ->
                if (data.isNotEmpty()) {
                    val errorData = String(data, charset("UTF-8"))
                    // A body that isn't JSON, such as an HTML error page, keeps the status's details.
                    val jsonResponse = try { JSONObject(errorData) } catch (e: JSONException) { JSONObject().put("message", messageDetails) }
                    Log.e("Volley Error", "Error data: $errorData")

                    // Extract the error message from the JSON, if present
                    messageDetails = jsonResponse.optString("message", "Unknown error occurred")
                }
            }
        }

        // Invoking the callback with the title and the details
        callback(message, messageDetails)
    }

}
