package za.co.minevel.cas

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import za.co.minevel.cas.config.GateConfig
import za.co.minevel.cas.standin.Backend
import za.co.minevel.cas.state.Device
import za.co.minevel.cas.state.User
import za.co.minevel.cas.tasks.BackgroundTasks

/** The permissions a user grants the app when it asks. */
val userGrants = arrayOf(
    Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
)

/** A finger's tap on [row] of [list]: a down and an up at the row's centre, dispatched to the list. */
fun tapRow(list: ViewGroup, row: View) {
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.left + row.width / 2f, row.top + row.height / 2f, 0))
}

/**
 * Runs each test against a fresh stand-in backend, with the app's singletons reset and the
 * permissions granted as a user would grant them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var backend: Backend
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startBackend() {
        backend = Backend()
        Config.BASE_URL = backend.start()
        State.device = null
        State.user = null
        State.uniUser = null
        GateConfig.boomGateAgentsConfig.clear()
        GateConfig.allowCheckIn = true
        GateConfig.allowCheckOut = true
        BackgroundTasks.lastRun = 0
        prefs().edit().clear().commit()
        // FileProvider keeps each authority's roots, but every test gets a new files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shadowOf(context as android.app.Application).grantPermissions(*userGrants)
    }

    @After
    fun stopBackend() {
        backend.close()
    }

    fun prefs() = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    /** Points the app at a server that answers the next request with an HTML error page, as a proxy may. */
    fun errorPage() = MockWebServer().apply { enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>")) }
        .also { Config.BASE_URL = it.url("/").toString() }

    /** Runs the main looper until [done] holds, while the app's network threads answer. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    /** Logs in at the stand-in as the login screens do (the device's is a form), returning the token. */
    fun token(path: String, body: JSONObject): String {
        val form = FormBody.Builder()
        body.keys().forEach { form.add(it, body.getString(it)) }
        val request = Request.Builder().url("${Config.BASE_URL}api/auth/$path")
            .post(if (path == "device") form.build() else body.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use {
            return JSONObject(it.body!!.string()).getString("token")
        }
    }

    /** A logged-in device and user, stored and restored the way StartupActivity restores them. */
    fun signIn(device: String = "gate1", user: String? = "guard") {
        val deviceToken = token("device", JSONObject().put("username", device).put("password", "${device}pass"))
        prefs().edit().putString("deviceToken", deviceToken).commit()
        State.device = Device(deviceToken)
        if (user != null) {
            val userToken = token("user", JSONObject().put("username", user).put("password", "${user}pass")
                .put("source", "device:${State.device!!.imei}"))
            prefs().edit().putString("userToken", userToken).commit()
            State.user = User(userToken)
            if (State.user!!.hasGateRole) {
                GateConfig.getConfig(context)
                waitUntil("gate config") { GateConfig.boomGateAgentsConfig.isNotEmpty() }
            }
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent ?: Intent(context, cls)).setup()

    /** The activity that [activity] started next, launched with the intent it was given. */
    fun <T : Activity> follow(activity: Activity, cls: Class<T>): T {
        var next: Intent? = null
        waitUntil("${cls.simpleName} to start") {
            next = shadowOf(activity).nextStartedActivity
            next != null
        }
        if (next!!.component!!.className != cls.name) fail("Started ${next!!.component} instead of ${cls.name}")
        return launch(cls, next).get()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
