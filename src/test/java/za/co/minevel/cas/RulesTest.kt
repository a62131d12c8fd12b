/*
 * Checks the rules read out of JWTs and errors directly, without screens, plus the two layouts of
 * the Result screen. The rules are token expiry, which roles count for a User or UniTrackUser, and
 * how API.decodeError turns a Volley error into a title and details. Tokens are built with
 * BackendState.jwt from an exp claim and a data object, which carries roles as a JSON string.
 */
package za.co.minevel.cas

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.android.volley.NetworkResponse
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import za.co.minevel.cas.helper.JWT
import za.co.minevel.cas.network.API
import za.co.minevel.cas.standin.BackendState
import za.co.minevel.cas.state.Device
import za.co.minevel.cas.state.UniTrackUser
import za.co.minevel.cas.state.User
import za.co.minevel.cas.ui.views.Result
import java.time.Duration

class RulesTest : AppTestBase() {
    /**
     * This is epoch seconds one hour ahead, the unit the exp claim is given in.
     */
    private val inAnHour get() = System.currentTimeMillis() / 1000 + 3600

    private fun token(exp: Any?, data: JSONObject = JSONObject()) =
        BackendState.jwt(JSONObject().put("exp", exp).put("data", data))

    /**
     * Each Triple becomes a role entry of name, entity_id and level; the array is serialised to a
     * string before it goes into the token.
     */
    private fun roles(vararg r: Triple<String, Int, String>) =
        JSONArray(r.map { JSONObject().put("role", it.first).put("entity_id", it.second).put("level", it.third) }).toString()

    private fun user(roles: String) = User(token(inAnHour, JSONObject().put("id", 1).put("name", "U").put("roles", roles)))

    @Test
    fun jwtExpiry() {
        // An exp in the past counts as expired, and so does a missing one, as in token(null).
        assertTrue(JWT(token(System.currentTimeMillis() / 1000 - 60)).isExpired())
        assertFalse(JWT(token(inAnHour)).isExpired())
        // An exp given as a numeric string is read like a number.
        assertFalse(JWT(token(inAnHour.toString())).isExpired())
        assertTrue(JWT(token(null)).isExpired())
    }

    @Test
    fun userRolesCountOnlyAtTheDevicesSite() {
        // The device's site_id of 3 is the site that User roles are matched against.
        State.device = Device(token(inAnHour, JSONObject().put("id", 7).put("imei", "1").put("name", "D").put("site_id", 3)))
        val both = user(roles(Triple("Gate Administrator", 3, "site"), Triple("Incident Administrator", 3, "site")))
        assertTrue(both.hasGateRole && both.hasIncidentRole)
        // Each role here fails on one point: site 4 instead of 3, level region instead of site, or
        // a lowercase role name.
        val elsewhere = user(roles(Triple("Gate User", 4, "site"), Triple("Incident User", 3, "region"), Triple("gate user", 3, "site")))
        assertFalse(elsewhere.hasGateRole || elsewhere.hasIncidentRole)
        // An exp of 1 is long past, so the user is neither logged in nor holding any role.
        val expired = User(token(1, JSONObject().put("name", "U")))
        assertFalse(expired.loggedIn || expired.hasGateRole)

        val uni = UniTrackUser(token(inAnHour, JSONObject().put("id", 42).put("device_name", "Truck 12").put("imei", "9")
            .put("device_id", 12).put("roles", roles(Triple("Incident User", 5, "site"), Triple("Gate User", 8, "region")))))
        // getUserSiteId gives 8, the entity_id of the region-level Gate User role, not the 5 of
        // the site-level Incident User role.
        assertEquals(8, uni.getUserSiteId())
        // Here the incident role counts even though its entity_id 5 differs from the device's site
        // 3.
        assertTrue(uni.hasIncidentRole)
        // An Incident User role with entity_id 0 does not count.
        assertFalse(UniTrackUser(token(inAnHour, JSONObject().put("id", 1).put("device_name", "T").put("imei", "9")
            .put("device_id", 12).put("roles", roles(Triple("Incident User", 0, "site"))))).hasIncidentRole)
    }

    @Test
    fun decodeErrorTitlesAndDetails() {
        fun decode(error: VolleyError): String {
            var out = ""
            // decodeError reports through a callback; the title and details are joined with | so
            // that one string can be compared.
            API().decodeError(error) { title, details -> out = "$title|$details" }
            return out
        }
        fun status(code: Int, body: String = "") = decode(VolleyError(NetworkResponse(code, body.toByteArray(), false, 0, emptyList())))
        assertEquals("Bad Request|Please try again", status(400))
        assertEquals("Unauthorized|Please login again", status(401))
        // For a 404, the details come from the body's message field.
        assertEquals("Not Found|No such log", status(404, """{"message":"No such log"}"""))
        assertEquals("Server Error|Unknown error occurred", status(500, "{}"))
        // A 500 with JSON but no message gives Unknown error occurred, while a body that is not
        // JSON gives Please try again.
        assertEquals("Server Error|Please try again", status(500, "<html>Internal error</html>"))
        // An unlisted status such as 409 gives a bare Error with empty details.
        assertEquals("Error|", status(409))
        // A timeout has no response at all and is reported as a network error.
        assertEquals("Network Error|Please try again", decode(TimeoutError()))
    }

    @Test
    fun resultBranches() {
        fun result(vararg extras: Pair<String, Any>): Result {
            val intent = Intent(context, Result::class.java)
            // Boolean extras are put as booleans; every other value is put as its string form.
            for ((k, v) in extras) if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString())
            return launch(Result::class.java, intent).get()
        }
        fun Result.colour() = findViewById<TextView>(R.id.txtMainMessage).currentTextColor

        val ok = result("state" to "success", "message" to "Done", "messageDetails" to "")
        assertEquals("Done", ok.text(R.id.txtMainMessage))
        assertEquals(context.getColor(R.color.eskomBlue), ok.colour())
        // On success with empty details, both the details text and the utility button are hidden.
        assertFalse(ok.visible(R.id.txtMessageDetails) || ok.visible(R.id.btnUtility))
        assertTrue(ok.visible(R.id.btnExit))
        ok.tap(R.id.btnExit)
        assertTrue(ok.isFinishing)

        // autoExit makes the error screen close itself: it is still open at once and finishing
        // after five seconds of main looper time.
        val failed = result("state" to "error", "message" to "Failed", "messageDetails" to "", "autoExit" to true)
        assertEquals(context.getColor(R.color.eskomWarning), failed.colour())
        assertTrue(failed.visible(R.id.txtMessageDetails) && failed.visible(R.id.btnBack))
        assertFalse(failed.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(failed.isFinishing)
    }
}
