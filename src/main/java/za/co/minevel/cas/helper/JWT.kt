/*
 * Decodes the header and payload segments of a dot-separated token into JSONObjects, and offers
 * lookups on the payload plus an expiry check. All parsing happens in init. A segment that is not
 * valid JSON is logged and leaves its object null, and every method except logDetails then expects
 * body to be non-null. The expires text is filled in only once isExpired has run.
 */
package za.co.minevel.cas.helper

import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets
import java.util.Date
import org.json.JSONException
import org.json.JSONObject
import za.co.minevel.cas.Config

class JWT(token: String) {
    private var header: JSONObject? = null
    private var body: JSONObject? = null
    var expires: String = ""

    private fun getJson(strEncoded: String): String {
        val decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes, StandardCharsets.UTF_8)
    }

    /**
     * Counts the token as expired when exp is missing or not a number. exp is in seconds, so exp
     * 100 becomes 100000 ms and is compared with the current epoch milliseconds.
     */
    fun isExpired(): Boolean {
        var expired = true

        if (body!!.has("exp")) {
            try {
                val expiresMs = body!!.getLong("exp") * 1000
                val diffInSec = (expiresMs - System.currentTimeMillis()) / 1000
                val date = Date(expiresMs)

                expires = date.toString()
                if (Config.DEBUG) Log.d("CAS", "JWT Expires: $date +/- ${Util().humanTime(diffInSec)}s time")

                expired = expiresMs < System.currentTimeMillis()
            } catch (je: JSONException) {
                // NOP
            }
        }

        return expired
    }

    @Throws(JSONException::class)
    fun getBodyObject(key: String): JSONObject? {
        return if (body!!.has(key)) {
            body!!.getJSONObject(key)
        } else {
            null
        }
    }

    fun getBodyValue(key: String): String {
        // A missing key gives an empty string instead of throwing.
        return try {
            body!!.getString(key)
        } catch (je: JSONException) {
            ""
        }
    }

    fun logDetails() {
        if (header != null) {
            Log.d("CAS", "HEADER: $header")
        }
        if (body != null) {
            Log.d("CAS", "BODY: $body")
            Log.d("CAS", "JWT Expired: ${isExpired()}")
        }
    }

    init {
        // Expects at least two segments; trailing empty pieces are dropped and only the first two
        // are decoded.
        val parts = token.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val stringHeader = getJson(parts[0])
        val stringBody = getJson(parts[1])

        if (Config.DEBUG) Log.d("CAS", "HEADER: $stringHeader")
        if (Config.DEBUG) Log.d("CAS", "BODY: $stringBody")

        try {
            header = JSONObject(stringHeader)
        } catch (je: JSONException) {
            Log.e("CAS", "Error processing JWT header from: $stringHeader")
        }

        try {
            body = JSONObject(stringBody)
        } catch (je: JSONException) {
            Log.e("CAS", "Error processing JWT body from: $stringBody")
        }
    }
}
