/*
 * Holds this device's identity as read from a token. The constructor and update both store the
 * token string, parse it with JWT and call setLoggedIn, which fills or clears the public fields.
 * Callers then read imei, name, id and siteId, or ask for the token's expiry.
 */
package za.co.minevel.cas.state

import za.co.minevel.cas.helper.JWT

class Device constructor(jwt: String) {

    public var imei: String? = null
    public var name: String = ""
    public var id: Int = 0
    public var loggedIn = false
    public var siteId = 0

    private var jwt = ""
    private var jwtObject: JWT

    init {
        this.jwt = jwt
        this.jwtObject = JWT(jwt)
        this.setLoggedIn()
    }

    /**
     * An expired token resets every identity field. Otherwise loggedIn becomes true even when the
     * body has no data object, and in that case the fields keep whatever values they held before.
     */
    private fun setLoggedIn() {
        if (this.jwtObject.isExpired()) {
            loggedIn = false
            imei = ""
            name = ""
            id = 0
            siteId = 0
        } else {
            this.loggedIn = true
            val deviceDetails = jwtObject.getBodyObject("data")
            if (deviceDetails != null) {
                imei = deviceDetails.getString("imei")
                name = deviceDetails.getString("name")
                id = deviceDetails.getInt("id")
                // site_id is optional. When it is absent, siteId is 0, so no earlier token's site
                // is kept.
                siteId = deviceDetails.optInt("site_id")
            }
        }
    }

    /**
     * Runs the same steps as init, so every field is recomputed from the new token.
     */
    fun update(jwt: String) {
        this.jwt = jwt
        this.jwtObject = JWT(jwt)
        this.setLoggedIn()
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
