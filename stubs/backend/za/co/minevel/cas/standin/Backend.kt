// Stand-in for the app's backend, which can't be had here: an in-memory HTTP/WebSocket server on 127.0.0.1
// serving what the app calls: device, user and trip-app logins, gate config, vehicle check-in and check-out,
// trailer checks, opening the gate, device locations, incidents with their media (under /static/), and /ws/.
package za.co.minevel.cas.standin

import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves the app's REST and WebSocket calls from an in-memory MockWebServer. start() installs a
 * dispatcher that holds the state's lock and passes each request to handle(). handle() serves
 * attachment bytes under /static/, upgrades /ws for a live device token, or else tries the routes
 * registered in init in order; the first route whose method and segments match wins, and its "*"
 * segments become args. Routes under api/v1 first require a live Bearer session. A handler throws
 * Fail to answer with that code and a JSON message, any other exception gives a 500, and a result
 * that is not a MockResponse is sent as 200 JSON.
 */
class Backend : Closeable {
    val state = BackendState()
    lateinit var baseUrl: String
        private set
    private val server = MockWebServer()
    private val routes = mutableListOf<Pair<List<String>, Call.() -> Any>>()

    private class Fail(val code: Int, message: String) : Exception(message)
    private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

    private inner class Call(val rec: RecordedRequest, val args: List<String>) {
        private val bytes = rec.body.readByteArray()
        val session: Session get() = state.session(rec.getHeader("Authorization")?.removePrefix("Bearer ")) ?: fail(401, "Invalid or expired token")
        fun int(i: Int) = args[i].toIntOrNull() ?: fail(404, "Not found: ${args[i]}")
        fun json() = parse(String(bytes, Charsets.UTF_8))
        fun form() = String(bytes, Charsets.UTF_8).split("&").filter { "=" in it }
            .associate { kv -> kv.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }

        fun parts(): List<Part> {
            val boundary = rec.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "Expected multipart/form-data")
            val out = mutableListOf<Part>()
            MultipartReader(Buffer().write(bytes), boundary).use { r ->
                while (true) {
                    val p = r.nextPart() ?: break
                    val cd = p.headers["Content-Disposition"] ?: ""
                    out += Part(Regex("\\bname=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: "",
                        Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1),
                        p.headers["Content-Type"] ?: "application/octet-stream", p.body.readByteArray())
                }
            }
            return out
        }

        fun part(name: String, ps: List<Part>) = parse(ps.find { it.name == name }?.text ?: fail(400, "$name is required"))
    }

    private fun parse(s: String) = try { JSONObject(s) } catch (e: JSONException) { fail(400, "Expected a JSON object") }
    private fun JSONObject.req(key: String) = if (has(key) && !isNull(key)) getString(key) else fail(400, "$key is required")
    private fun msg(text: String) = JSONObject().put("message", text)

    private fun respond(code: Int, body: Any, type: String = "application/json; charset=utf-8") =
        MockResponse().setStatus("HTTP/1.1 $code ${REASONS[code] ?: "Error"}").setHeader("Content-Type", type)
            .setBody(if (body is ByteArray) Buffer().write(body) else Buffer().writeUtf8(body.toString()))

    private fun on(route: String, handler: Call.() -> Any) {
        routes += route.split(" ", "/") to handler
    }

    private fun match(pattern: List<String>, method: String, segs: List<String>): List<String>? {
        if (pattern[0] != method || pattern.size != segs.size + 1) return null
        val args = mutableListOf<String>()
        for ((p, s) in pattern.drop(1).zip(segs)) if (p == "*") args += s else if (p != s) return null
        return args
    }

    private fun handle(rec: RecordedRequest): MockResponse {
        val url = rec.requestUrl!!
        val segs = url.pathSegments.filter { it.isNotEmpty() }
        if (segs.firstOrNull() == "static") {
            val path = segs.drop(1).joinToString("/")
            val a = state.attachments().find { it.filePath == path } ?: fail(404, "No file $path")
            return respond(200, a.bytes, a.fileType)
        }
        if (segs == listOf("ws")) {
            val s = state.session(url.queryParameter("token"))?.takeIf { it.kind == "device" } ?: fail(401, "Invalid device token")
            val imei = state.byId("devices", s.deviceId)!!.getString("imei")
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("Welcome to room $imei")
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, null)
                }
            })
        }
        for ((pattern, handler) in routes) {
            val args = match(pattern, rec.method!!, segs) ?: continue
            val call = Call(rec, args)
            if (segs.take(2) == listOf("api", "v1")) call.session
            return when (val out = call.handler()) { is MockResponse -> out; else -> respond(200, out) }
        }
        fail(404, "No route ${rec.method} ${url.encodedPath}")
    }

    private fun log(id: Int) = state.logs.find { it.id == id } ?: fail(404, "Unknown vehicle access log $id")
    private fun incident(slug: String) = state.incidents.find { it.slug == slug } ?: fail(404, "Unknown incident $slug")
    private fun category(i: Incident) = state.byId("categories", i.body.optInt("incident_category_id"))
    private fun status(id: Int) = state.byId("statuses", id)?.getString("status")
    private fun trailers(csv: String) = csv.split(",").map { it.trim() }.filter { it != "" }.toSet()

    /** Check-in (out = false) opens a log for a scheduled vehicle; check-out closes its open log. */
    private fun access(b: JSONObject, out: Boolean): JSONObject {
        val reg = b.req("registration")
        val log = if (out) {
            (state.logs.lastOrNull { it.registration.equals(reg, true) && it.checkOut == null }
                ?: fail(404, "Vehicle $reg is not checked in")).also { it.checkOut = b }
        } else {
            val s = state.list("schedules").find { it.getString("registration").equals(reg, true) } ?: fail(404, "Unknown vehicle $reg")
            AccessLog(state.nextId(), s, b).also { state.logs += it }
        }
        return JSONObject().put("log", JSONObject().put("id", log.id).put("registration", log.registration)).put("registration", log.schedule)
    }

    private fun media(list: List<Attachment>) = JSONArray(list.map {
        JSONObject().put("id", it.id).put("created_date", it.createdDate).put("container_id", it.containerId)
            .put("file_name", it.fileName).put("file_path", it.filePath).put("file_type", it.fileType)
    })

    private fun summary(i: Incident): JSONObject {
        val s = state.byId("schedules", i.registrationId)
        return JSONObject().put("created_date", i.createdDate).put("subject", i.body.optString("subject")).put("slug", i.slug)
            .put("status", status(i.statusId)).put("category", category(i)?.getString("category") ?: "")
            .put("priority", category(i)?.optString("priority") ?: "")
            .put("trip_number", s?.getString("trip_number") ?: i.body.optString("trip_number"))
            .put("registration", s?.getString("registration") ?: "").put("id_number", s?.getString("id_number") ?: "")
    }

    private fun detail(i: Incident): JSONObject {
        val o = JSONObject().put("id", i.id).put("slug", i.slug).put("created_date", i.createdDate).put("created_by", state.name(i.createdBy))
            .put("category", category(i)?.getString("category") ?: "").put("status", status(i.statusId))
            .put("vehicle_access_log_id", i.body.optInt("vehicle_access_log_id").takeIf { it > 0 } ?: JSONObject.NULL)
            .put("registration_id", i.registrationId.takeIf { it > 0 } ?: JSONObject.NULL)
            .put("assigned_to", state.name(i.assignedToId)).put("possible_outcomes", category(i)?.optString("possible_outcomes") ?: "")
        for (k in listOf("subject", "source", "destination", "area", "location", "description")) o.put(k, i.body.opt(k) ?: JSONObject.NULL)
        return o
    }

    init {
        on("POST api/auth/device") {
            val f = form()
            val u = f["username"].takeUnless { it.isNullOrEmpty() } ?: fail(400, "username is required")
            val p = f["password"].takeUnless { it.isNullOrEmpty() } ?: fail(400, "password is required")
            val d = state.list("devices").find { (it.getString("username") == u || it.getString("imei") == u) && it.getString("password") == p }
                ?: fail(401, "Invalid credentials")
            JSONObject().put("token", state.deviceToken(d.getInt("id")))
        }
        on("POST api/auth/user") {
            val b = json()
            val u = b.req("username")
            val p = b.req("password")
            val user = state.list("users").find { it.getString("username") == u && it.getString("password") == p } ?: fail(401, "Invalid credentials")
            val d = state.list("devices").find { "device:" + it.getString("imei") == b.optString("source") }
            JSONObject().put("token", state.userToken(user.getInt("id"), d?.getInt("id") ?: 0))
        }
        on("POST api/auth/unitrack") {
            val jwt = json().req("jwt")
            val data = try {
                JSONObject(String(java.util.Base64.getUrlDecoder().decode(jwt.split(".")[1]))).takeIf { it.optLong("exp") > System.currentTimeMillis() / 1000 }?.getJSONObject("data")
            } catch (e: Exception) { null } ?: fail(401, "Unreadable or expired jwt")
            val u = state.byId("users", data.optInt("user_id")) ?: fail(401, "Unknown user")
            val t = state.byId("trip_devices", data.optInt("device_id")) ?: fail(401, "Unknown device")
            JSONObject().put("token", state.uniTrackToken(u.getInt("id"), t.getInt("id")))
        }
        on("GET api/v1/access-config/*") {
            JSONObject().put("config", (state.gateConfigs[int(0)] ?: fail(404, "No gate config for site ${args[0]}")).toString())
        }
        on("POST api/v1/device-locations") { state.locations += json(); msg("Location recorded") }
        on("POST api/v1/vehicle-access") { access(json(), false) }
        on("POST api/v1/vehicle-access/check-out") { access(json(), true) }
        on("GET api/v1/vehicle-access/open-gate/*/*/*") {
            log(int(0))
            val agents = state.gateConfigs[session.siteId]?.let { state.list("gate_trigger_agents_config", it) } ?: emptyList()
            if (agents.none { it.getString("agent_id") == args[1] && it.getString("command") == args[2] }) fail(404, "Unknown agent or command")
            state.gateOpens += args.joinToString("/")
            msg("Gate opened")
        }
        on("POST api/v1/vehicle-access/*/trailers/*") {
            val l = log(int(0))
            val b = json()
            val ok = trailers(b.req("trailers_scanned")) == trailers(l.schedule.getString("trailer_csv"))
            l.trailerChecks += b.put("direction", args[1]).put("verified", ok)
            if (ok) msg("Trailers verified") else fail(400, "Trailers do not match")
        }
        on("POST api/v1/vehicle-access/*/*/trailer-mismatch") {
            val l = log(int(0))
            val b = json()
            l.mismatches += b.put("direction", args[1])
            msg("Mismatch recorded: expected ${b.optString("expected_trailers")}, scanned ${b.optString("scanned_trailers")}")
        }
        on("GET api/v1/vehicle-access/*") {
            val l = log(int(0))
            JSONObject().put("id", l.id).put("registration", l.registration).put("driver_id", l.schedule.getString("id_number"))
                .put("trip_number", l.schedule.getString("trip_number"))
        }
        on("GET api/v1/registrations/*") { state.byId("schedules", int(0)) ?: fail(404, "Unknown registration ${args[0]}") }
        on("GET api/v1/incidents/my") {
            val me = session.userId
            JSONArray(state.incidents.filter { it.createdBy == me || (me != 0 && it.assignedToId == me) }.map { summary(it) })
        }
        on("GET api/v1/incidents/*") { detail(incident(args[0])) }
        on("POST api/v1/incidents") {
            val ps = parts()
            val b = part("incident", ps)
            state.byId("categories", b.optInt("incident_category_id")) ?: fail(400, "Unknown incident_category_id")
            val i = state.createIncident(session.userId, b, ps)
            respond(201, JSONObject().put("id", i.id).put("slug", i.slug))
        }
        on("PUT api/v1/incidents/*") {
            val i = incident(args[0])
            val ps = parts()
            val b = part("incident_update", ps)
            val st = b.optInt("status_id")
            val to = b.optInt("assigned_to_id")
            if (status(st) == null) fail(400, "Unknown status_id")
            if (to != 0 && state.byId("users", to) == null) fail(400, "Unknown assigned_to_id")
            i.statusId = st
            i.assignedToId = to
            if (b.has("possible_outcome")) i.outcome = b.getString("possible_outcome")
            val a = AuditEntry(state.nextId(), session.userId, state.now(), b.optString("notes"), b)
            state.attach(a.attachments, a.id, i.id, ps)
            i.audit += a
            JSONObject().put("id", i.id).put("slug", i.slug)
        }
        on("GET api/v1/attachments/Incident/*") {
            media((state.incidents.find { it.id == int(0) } ?: fail(404, "Unknown incident ${args[0]}")).attachments)
        }
        on("GET api/v1/attachments/IncidentUpdate/*") {
            media(state.incidents.flatMap { it.audit }.find { it.id == int(0) }?.attachments ?: fail(404, "Unknown update ${args[0]}"))
        }
        on("GET api/v1/incident-audit-logs/*") {
            val i = state.incidents.find { it.id == int(0) } ?: fail(404, "Unknown incident ${args[0]}")
            JSONArray(i.audit.map {
                JSONObject().put("id", it.id).put("created_date", it.createdDate).put("created_by", state.name(it.createdBy)).put("notes", it.notes)
            })
        }
        on("GET api/v1/statuses") { state.seed.getJSONArray("statuses") }
        on("GET api/v1/users/site/*") {
            JSONArray(state.list("users").filter { it.getInt("site_id") == int(0) }.map {
                JSONObject().put("id", it.getInt("id")).put("first_name", it.getString("first_name")).put("last_name", it.getString("last_name"))
            })
        }
        on("GET api/v1/incident-categories/manual/*") {
            JSONArray(state.list("categories").filter { it.getInt("site_id") == int(0) }.map {
                JSONObject().put("id", it.getInt("id")).put("category", it.getString("category")).put("categoryCode", it.getString("categoryCode"))
                    .put("sources", it.getJSONArray("sources").toString()).put("destinations", it.getJSONArray("destinations").toString())
            })
        }
    }

    /** Starts the server on 127.0.0.1 (random port); returns the base url "http://127.0.0.1:<port>/". */
    fun start(): String {
        QUIET.level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(state) {
                try {
                    handle(request)
                } catch (f: Fail) {
                    respond(f.code, msg(f.message!!))
                } catch (e: Exception) {
                    respond(500, msg("Server error: $e"))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}/"
        return baseUrl
    }

    override fun close() = server.shutdown()

    private companion object {
        val QUIET: Logger = Logger.getLogger(MockWebServer::class.java.name)
        val REASONS = mapOf(200 to "OK", 201 to "Created", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found", 500 to "Internal Server Error")
    }
}
