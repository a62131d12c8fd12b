/*
 * Holds a tracking user's details read from a token, in the same way as Device: init parses the
 * token and setLoggedIn fills the fields that the getters return. The roles arrive as a JSON array
 * encoded as a string inside the data object. Each role entry is scanned, and an incident role at
 * site level with a positive entity id sets hasIncidentRole.
 */
package za.co.minevel.cas.state

import android.util.Log

import org.json.JSONArray

import za.co.minevel.cas.helper.JWT

class UniTrackUser constructor(jwt: String) {

    public var id: Int = 0
    public var imei: String? = null
    public var device_id: Int? = 0
    /**
     * Set from the roles loop, not from its own claim.
     */
    public var siteId: Int? = 0
    public var loggedIn = false
    /**
     * Only set to true by setLoggedIn when a matching role is found.
     */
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
        if (this.jwtObject.isExpired()) {
            this.loggedIn = false
            name = ""
            id = 0
            imei = null
            device_id = 0
            siteId = 0
        } else {
            this.loggedIn = true
            val userDetails = jwtObject.getBodyObject("data")
            if (userDetails != null) {
                name = userDetails.getString("device_name")
                id = userDetails.getInt("id")
                imei = userDetails.getString("imei")
                device_id = userDetails.getInt("device_id")
                // Roles is stored as a string, so it is parsed a second time into an array. A
                // missing or non-array value throws out of the constructor.
                val roles = JSONArray(userDetails.getString("roles"))
                for (i in 0 until roles.length()) {
                    val role  = roles.getJSONObject(i)
                    val roleName = role.getString("role")
                    val entityId = role.getInt("entity_id")
                    // Every role overwrites siteId, so after the loop it holds the entity_id of
                    // the last role in the array, whatever that role is; roles for entities 4 then
                    // 7 leave siteId at 7.
                    siteId = entityId
                    val level = role.getString("level")
                    Log.e("CAS", i.toString() + " " + roleName + " " + level + " " + entityId)
                    // Example: role "Incident User" at level "site" with entity_id 3 sets the
                    // flag, while the same role with entity_id 0, or at another level, does not.
                    if ((roleName == "Incident User" || roleName == "Incident Administrator") && level == "site" && entityId > 0) {
                        hasIncidentRole = true

                    }
                }
            }
        }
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

    fun getUserDeviceId(): Int? {
        return this.device_id
    }

    fun getUserSiteId(): Int? {
        return this.siteId
    }

    fun getUserDeviceImei(): String? {
        return this.imei
    }
}
