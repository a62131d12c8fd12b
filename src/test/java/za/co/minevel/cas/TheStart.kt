package za.co.minevel.cas

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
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
    private val stack = ArrayList<Pair<ActivityController<out Activity>, Int>>()
    private val top get() = stack.last().first.get()
    private var toasts = 0
    private var hostAsked: Pair<Activity, Intent>? = null
    private var shown: Activity? = null

    @Test
    fun run() {
        Backend().use { backend ->
            Config.BASE_URL = backend.start()
            println("Stand-in backend at ${Config.BASE_URL}")
            shadowOf(app).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
            open(Intent(app, StartupActivity::class.java), -1)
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
        val view = if (words[0] !in listOf("type", "tap", "select")) null else
            top.findViewById<View>(R.id::class.java.getField(words[1]).getInt(null))
        if (view == null && words[0] in listOf("type", "tap", "select")) return println("  no ${words[1]} on this screen")
        when (words[0]) {
            "type" -> (view as EditText).setText(words.getOrElse(2) { "" })
            "tap" -> view!!.performClick()
            "select" -> (view as Spinner).setSelection(words[2].toInt())
            "touch" -> repeat(words[1].toInt()) {
                top.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            }
            "yes", "no" -> (ShadowDialog.getLatestDialog() as AlertDialog)
                .getButton(if (words[0] == "yes") AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
            "back" -> top.onBackPressed()
            "scan" -> answer(Intent().putExtra("SCAN_RESULT", words[1]))
            "photo" -> hostAsked?.second?.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)?.let { uri ->
                File(app.filesDir, "images/${uri.lastPathSegment}").outputStream().use {
                    Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                answer(Intent())
            }
            else -> println("  unknown step: ${words[0]}")
        }
    }

    /** The host's camera app answers the scan or photo the app asked for. */
    private fun answer(data: Intent) {
        val (activity, intent) = hostAsked ?: return println("  nothing asked for a scan")
        hostAsked = null
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, data)
    }

    private fun open(intent: Intent, requestCode: Int) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        if (stack.isNotEmpty()) stack.last().first.pause().stop()
        stack.add(Robolectric.buildActivity(cls, intent).setup() to requestCode)
    }

    /** Lets the app work (network answers, screens opening and closing) until nothing changes. */
    private fun settle() {
        shown = null
        var quiet = 0
        while (quiet < 25 && stack.isNotEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            val changed = startService() or openNext() or closeFinished()
            if (changed && stack.isNotEmpty() && shown !== top) printScreen()
            quiet = if (changed) 0 else quiet + 1
            Thread.sleep(40)
        }
        ShadowToast.shownToastCount().let { count ->
            if (count > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = count
        }
        if (stack.isEmpty()) println("== the app has closed ==") else if (shown !== top) printScreen()
    }

    private fun startService(): Boolean {
        val intent = shadowOf(app).nextStartedService ?: return false
        if (intent.component?.className != ForegroundService::class.java.name) return false
        Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1)
        println("  service started: ForegroundService")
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
        open(next.intent, next.requestCode)
        return true
    }

    private fun closeFinished(): Boolean {
        var changed = false
        while (stack.isNotEmpty() && top.isFinishing) {
            val (controller, requestCode) = stack.removeAt(stack.size - 1)
            val done = controller.get()
            controller.pause().stop().destroy()
            if (stack.isNotEmpty()) {
                if (requestCode >= 0) {
                    val shadow = shadowOf(done)
                    shadowOf(top).receiveResult(done.intent, shadow.resultCode, shadow.resultIntent)
                }
                stack.last().first.restart().resume()
            }
            changed = true
        }
        return changed
    }

    private fun printScreen() {
        shown = top
        println("== ${top.javaClass.simpleName} ==")
        printViews(top.window.decorView)
    }

    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty() || view is EditText || view is CheckBox) {
            val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
            val mark = if (view is CheckBox) (if (view.isChecked) "[x] " else "[ ] ") else ""
            println("  ${name.ifEmpty { view.javaClass.simpleName }}: $mark${(view as TextView).text}")
        } else if (view is ImageButton) {
            println("  ${view.resources.getResourceEntryName(view.id)}: [${view.contentDescription}]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }
}
