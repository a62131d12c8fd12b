// Stand-in for the app's backend, which can't be had here: the data of the stand-in server, seeded from
// backend-seed.json, and everything the app's calls recorded (for tests to inspect).
package za.co.minevel.cas.standin

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class Session(val kind: String, val userId: Int, val deviceId: Int, val siteId: Int, val exp: Long)

class Part(val name: String, val fileName: String?, val type: String, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)
}

class Attachment(val id: Int, val containerId: Int, val fileName: String, val filePath: String, val fileType: String,
                 val createdDate: String, val bytes: ByteArray)

class AuditEntry(val id: Int, val createdBy: Int, val createdDate: String, val notes: String, val body: JSONObject) {
    val attachments: MutableList<Attachment> = Collections.synchronizedList(mutableListOf())
}

/** body: the posted "incident" JSON. */
class Incident(val id: Int, val createdBy: Int, val createdDate: String, val body: JSONObject, val registrationId: Int) {
    val slug = "INC-%06d".format(id)
    var statusId = 1
    var assignedToId = 0
    var outcome = ""
    val attachments: MutableList<Attachment> = Collections.synchronizedList(mutableListOf())
    val audit: MutableList<AuditEntry> = Collections.synchronizedList(mutableListOf())
}

/** checkIn/checkOut: the posted bodies; trailerChecks/mismatches: posted bodies plus "direction" (and "verified"). */
class AccessLog(val id: Int, val schedule: JSONObject, val checkIn: JSONObject) {
    var checkOut: JSONObject? = null
    val trailerChecks: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val mismatches: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val registration: String get() = schedule.getString("registration")
}

class BackendState {
    val seed = JSONObject(javaClass.getResourceAsStream("/backend-seed.json")!!.reader().readText())
    /** Gate config per site id; tests may change it (e.g. add an agent). */
    val gateConfigs: MutableMap<Int, JSONObject> = ConcurrentHashMap()
    val sessions: MutableMap<String, Session> = ConcurrentHashMap()
    val logs: MutableList<AccessLog> = Collections.synchronizedList(mutableListOf())
    /** Open-gate commands as "<logId>/<agent>/<command>". */
    val gateOpens: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val locations: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val incidents: MutableList<Incident> = Collections.synchronizedList(mutableListOf())
    private var seq = 100

    init {
        val configs = seed.getJSONObject("gate_configs")
        for (site in configs.keys()) gateConfigs[site.toInt()] = configs.getJSONObject(site)
        for (i in list("incidents")) {
            val files = list("files", i).map { Part(it.getString("name"), it.getString("file_name"), it.getString("type"),
                Base64.getDecoder().decode(it.getString("base64"))) }
            createIncident(i.getInt("created_by"), i.getJSONObject("incident"), files, i.getString("created_date"))
        }
    }

    fun nextId() = ++seq
    fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    fun list(key: String, from: JSONObject = seed): List<JSONObject> =
        from.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    fun byId(key: String, id: Int) = list(key).find { it.getInt("id") == id }
    fun name(userId: Int) = byId("users", userId)?.let { "${it.getString("first_name")} ${it.getString("last_name")}" } ?: ""
    fun attachments() = incidents.flatMap { i -> i.attachments + i.audit.flatMap { it.attachments } }

    /** A session for an issued, unexpired token, else null. */
    fun session(token: String?) = token?.let { sessions[it] }?.takeIf { it.exp > Instant.now().epochSecond }

    private fun issue(kind: String, data: JSONObject, userId: Int, deviceId: Int, siteId: Int): String {
        val exp = Instant.now().epochSecond + 12 * 3600
        return jwt(JSONObject().put("exp", exp).put("data", data)).also { sessions[it] = Session(kind, userId, deviceId, siteId, exp) }
    }

    fun deviceToken(deviceId: Int): String {
        val d = byId("devices", deviceId)!!
        val data = JSONObject().put("id", deviceId).put("imei", d.getString("imei")).put("name", d.getString("name"))
        return issue("device", data.put("site_id", d.getInt("site_id")), 0, deviceId, d.getInt("site_id"))
    }

    /** deviceId 0 = the login named no known device. */
    fun userToken(userId: Int, deviceId: Int): String {
        val u = byId("users", userId)!!
        val d = byId("devices", deviceId)
        val data = JSONObject().put("id", userId).put("name", name(userId)).put("roles", u.getJSONArray("roles").toString())
            .put("device_id", deviceId).put("imei", d?.getString("imei") ?: "").put("device_name", d?.getString("name") ?: "")
        return issue("user", data, userId, deviceId, d?.getInt("site_id") ?: 0)
    }

    fun uniTrackToken(userId: Int, tripDeviceId: Int): String {
        val roles = byId("users", userId)!!.getJSONArray("roles")
        val t = byId("trip_devices", tripDeviceId)!!
        val data = JSONObject().put("id", userId).put("name", name(userId)).put("device_name", t.getString("name"))
            .put("imei", t.getString("imei")).put("device_id", tripDeviceId).put("roles", roles.toString())
        val site = if (roles.length() > 0) roles.getJSONObject(roles.length() - 1).getInt("entity_id") else 0
        return issue("unitrack", data, userId, tripDeviceId, site)
    }

    /** Files become attachments stored as "incidents/<incidentId>/<file name>". */
    fun attach(to: MutableList<Attachment>, containerId: Int, incidentId: Int, parts: List<Part>, date: String = now()) {
        for (p in parts.filter { it.fileName != null })
            to += Attachment(nextId(), containerId, p.fileName!!, "incidents/$incidentId/${p.fileName}", p.type, date, p.bytes)
    }

    fun createIncident(createdBy: Int, body: JSONObject, parts: List<Part>, date: String = now()): Incident {
        val trip = body.optString("trip_number")
        val reg = body.optInt("registration_id").takeIf { it > 0 }
            ?: list("schedules").find { trip != "" && it.getString("trip_number") == trip }?.getInt("id") ?: 0
        val i = Incident(incidents.size + 1, createdBy, date, body, reg)
        attach(i.attachments, i.id, i.id, parts, date)
        i.audit += AuditEntry(nextId(), createdBy, date, "Incident created", body)
        incidents += i
        return i
    }

    companion object {
        private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

        /** An unsigned JWT: base64url(header).base64url(body).unsigned */
        fun jwt(body: JSONObject) = b64("""{"alg":"none","typ":"JWT"}""") + "." + b64(body.toString()) + ".unsigned"
    }
}
