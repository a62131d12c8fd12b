/*
 * Holds a signed-in person's details read from a token and works out which site roles they have.
 * setLoggedIn reads name, id and a roles array stored as a string. It sets hasGateRole or
 * hasIncidentRole when a gate or incident role at site level matches the siteId of the device held
 * in State. Because of that comparison, State.device must be set before a User is built from an
 * unexpired token with roles, or the !! throws. logout clears only the saved tokens, not this
 * object's fields.
 */
package za.co.minevel.cas.state

import android.content.Context

import org.json.JSONArray

import za.co.minevel.cas.State
import za.co.minevel.cas.helper.JWT

class User constructor(jwt: String) {

    public var id: Int = 0
    public var loggedIn = false
    public var hasGateRole = false
    public var hasIncidentRole = false
    public var name = ""

    private var jwt = ""
    private var jwtObject: JWT

    init {
        this.jwt = jwt
        this.jwtObject = JWT(jwt)
        this.setLoggedIn()
    }

    private fun setLoggedIn() {
        // Only loggedIn, name and id are reset here.
        if (this.jwtObject.isExpired()) {
            loggedIn = false
            name = ""
            id = 0
        } else {
            this.loggedIn = true
            val userDetails = jwtObject.getBodyObject("data")
            if (userDetails != null) {
                name = userDetails.getString("name")
                id = userDetails.getInt("id")
                val roles = JSONArray(userDetails.getString("roles"))
                for (i in 0 until roles.length()) {
                    val role  = roles.getJSONObject(i)
                    val roleName = role.getString("role")
                    val entityId = role.getInt("entity_id")
                    val level = role.getString("level")
                    // Example: with State.device.siteId 5, a "Gate Administrator" role at level
                    // "site" with entity_id 5 grants the gate role; entity_id 6 does not.
                    if ((roleName == "Gate User" || roleName == "Gate Administrator") && entityId == State.device!!.siteId && level == "site") {
                        hasGateRole = true
                    }
                    if ((roleName == "Incident User" || roleName == "Incident Administrator") && entityId == State.device!!.siteId && level == "site") {
                        hasIncidentRole = true
                    }
                }
            }
        }
    }

    /**
     * Blanks both the user and the tracking user tokens under AppPrefs. apply writes them
     * asynchronously, and nothing in State is changed here.
     */
    fun logout(context: Context) {
        val appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val appPrefsEditor = appPrefs.edit()
        appPrefsEditor.putString("userToken", "")
        appPrefsEditor.putString("uniTrackUserToken", "")
        appPrefsEditor.apply()
    }

    fun getJWT(): String {
        return this.jwt
    }

    fun getJWTExpiry(): String {
        return this.jwtObject.expires
    }

    fun isExpired(): Boolean {
        return this.jwtObject.isExpired()
    }
}
