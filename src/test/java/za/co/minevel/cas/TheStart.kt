package za.co.minevel.cas

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import za.co.minevel.cas.services.ForegroundService
import za.co.minevel.cas.standin.Backend

/**
 * The start: launches the app from StartupActivity in Robolectric against the stand-in backend and
 * prints every screen it shows. It plays only the host's part: it grants the permissions as a user
 * would, starts the activities and the service the app asks for, and carries out the user's steps
 * given as -Dsteps="tap btnLogin; type edtUsername gate1; ..." (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class TheStart {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * An activity on the stack, with the request code and the screen it was started by for a result,
     * and the results that wait for it to come back to the front.
     */
    private class Screen(val controller: ActivityController<out AppCompatActivity>, val requestCode: Int, val caller: Screen?) {
        val results = ArrayList<Triple<Intent, Int, Intent?>>()
    }

    private val stack = ArrayList<Screen>()
    private val top get() = stack.last().controller.get()
    private var toasts = 0
    private var hostAsked: Pair<Activity, Intent>? = null
    private var service: ServiceController<ForegroundService>? = null
    private var starts = 0

    @Test
    fun run() {
        Backend().use { backend ->
            Config.BASE_URL = backend.start()
            println("Stand-in backend at ${Config.BASE_URL}")
            shadowOf(app).grantPermissions(*userGrants)
            open(Intent(app, StartupActivity::class.java), -1, null)
            settle()
            for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
                if (stack.isEmpty()) break
                println("> $step")
                act(step.split(" ", limit = 3))
                settle()
            }
        }
    }

    private fun act(words: List<String>) {
        val view = if (words[0] !in listOf("type", "tap", "select", "row")) null else
            runCatching { top.findViewById<View>(R.id::class.java.getField(words[1]).getInt(null)) }.getOrNull()
                ?: return println("  no ${words[1]} on this screen")
        // A finger reaches only a shown, enabled view.
        if (view != null && !view.isShown) return println("  ${words[1]} is not shown")
        if (view != null && !view.isEnabled) return println("  ${words[1]} is disabled")
        when (words[0]) {
            "type" -> (view as EditText).setText(words.getOrElse(2) { "" })
            "tap" -> view!!.performClick()
            "select" -> (view as Spinner).setSelection(words[2].toInt())
            "row" -> (view as ViewGroup).getChildAt(words[2].toInt())?.let { tapRow(view, it) }
                ?: println("  no row ${words[2]} in ${words[1]}")
            "touch" -> repeat(words[1].toInt()) {
                top.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            }
            "yes", "no" -> ((ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                ?: return println("  no dialog on this screen"))
                .getButton(if (words[0] == "yes") AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
            "back" -> top.onBackPressed()
            "scan" -> answer(Intent().putExtra("SCAN_RESULT", words[1]))
            "photo" -> hostAsked?.let { takePicture(it.second); answer(Intent()) } ?: println("  nothing asked for a photo")
            "record" -> record(words[1].toInt())
            "wait" -> idleFor(words[1].toLong() * 1000)
            else -> println("  unknown step: ${words[0]}")
        }
    }

    /**
     * The host's microphone and camera: the file the screen's MediaRecorder writes gets [seconds] of
     * bytes while that time passes, and the host's player knows the recording's length.
     */
    private fun record(seconds: Int) {
        val path = runCatching { recorder(top).outputPath }.getOrNull() ?: return println("  nothing is recording")
        repeat(seconds) {
            File(path).appendBytes(ByteArray(1600)) // about a second of AMR-NB
            idleFor(1000)
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(seconds * 1000, 0))
    }

    /** The host's camera app answers the scan or photo the app asked for. */
    private fun answer(data: Intent) {
        val (activity, intent) = hostAsked ?: return println("  nothing asked for a scan")
        hostAsked = null
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, data)
    }

    /** Opens the activity over the one on top; one that finishes in onCreate is never started or shown. */
    private fun open(intent: Intent, requestCode: Int, caller: Screen?) {
        val cls = Class.forName(intent.component!!.className).asSubclass(AppCompatActivity::class.java)
        if (stack.isNotEmpty()) leave(stack.last().controller)
        val controller = Robolectric.buildActivity(cls, intent).create()
        stack.add(Screen(controller, requestCode, caller))
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
    }

    /** Pauses and stops an activity as far as it has come. */
    private fun leave(controller: ActivityController<out AppCompatActivity>) {
        val state = controller.get().lifecycle.currentState
        if (state == Lifecycle.State.RESUMED) controller.pause()
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
    }

    /**
     * Lets the app work (network answers, delayed work, screens opening and closing) until it is quiet,
     * naming each screen it passes through, then prints the screen it rests on.
     */
    private fun settle() {
        var resting: Activity? = null
        var quiet = 0
        while (quiet < 25 && stack.isNotEmpty()) {
            idleFor(40)
            val changed = startService() or openNext() or closeFinished()
            if (changed && stack.isNotEmpty() && resting !== top && !top.isFinishing) {
                resting?.let { println("  on the way: ${it.javaClass.simpleName}") }
                resting = top
            }
            quiet = if (changed) 0 else quiet + 1
            Thread.sleep(40)
        }
        ShadowToast.shownToastCount().let { count ->
            if (count > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = count
        }
        if (stack.isEmpty()) println("== the app has closed ==") else printScreen()
    }

    /** The service is one instance: a second start reaches onStartCommand of the running one. */
    private fun startService(): Boolean {
        val intent = shadowOf(app).nextStartedService ?: return false
        if (intent.component?.className != ForegroundService::class.java.name) return false
        starts++
        service?.withIntent(intent)?.startCommand(0, starts) ?: run {
            service = Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, starts)
            println("  service started: ForegroundService")
        }
        return true
    }

    private fun openNext(): Boolean {
        val next = shadowOf(top).nextStartedActivityForResult ?: return false
        if (next.intent.component?.packageName != app.packageName ||
            !next.intent.component!!.className.startsWith("za.co.minevel.cas")) {
            println("  asks the host for: ${next.intent.action ?: next.intent.component}")
            hostAsked = top to next.intent
            return false
        }
        open(next.intent, next.requestCode, stack.last())
        return true
    }

    /**
     * Destroys each finished activity, wherever it stands; its result waits for the activity that
     * started it for one, which gets it when it comes back to the front.
     */
    private fun closeFinished(): Boolean {
        val finished = stack.filter { it.controller.get().isFinishing }
        for (screen in finished) {
            val done = screen.controller.get()
            stack.remove(screen)
            leave(screen.controller)
            screen.controller.destroy()
            if (screen.requestCode >= 0 && screen.caller in stack)
                screen.caller!!.results.add(Triple(done.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent))
        }
        val back = stack.lastOrNull()
        if (back != null && !top.isFinishing && top.lifecycle.currentState == Lifecycle.State.CREATED) {
            back.controller.restart()
            back.results.forEach { (request, code, data) -> shadowOf(top).receiveResult(request, code, data) }
            back.results.clear()
            if (!top.isFinishing) back.controller.resume()
        }
        return finished.isNotEmpty()
    }

    private fun printScreen() {
        println("== ${top.javaClass.simpleName} ==")
        printViews(top.window.decorView)
    }

    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty() || view is EditText || view is CheckBox) {
            val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
            val mark = if (view is CheckBox) (if (view.isChecked) "[x] " else "[ ] ") else ""
            println("  ${name.ifEmpty { view.javaClass.simpleName }}: $mark${(view as TextView).text}")
        } else if (view is WebView) {
            println("  ${view.resources.getResourceEntryName(view.id)}: ${view.url}")
        } else if (view is ImageButton) {
            println("  ${view.resources.getResourceEntryName(view.id)}: [${view.contentDescription}]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }
}
