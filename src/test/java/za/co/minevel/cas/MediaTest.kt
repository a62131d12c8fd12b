/*
 * Runs the photo, voice-note and video screens with top-level helpers standing in for the host's
 * camera and microphone. The helpers take the request a screen started for a result and write
 * bytes where the recorder or camera was told to. They move the main looper's clock on and pass
 * the result back to the caller. DeviceRecorder makes stop() throw when nothing was written. The
 * tests check returned paths, files on disk, button states, recorder settings and the WebVTT cues
 * saved with a video.
 */
package za.co.minevel.cas

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import za.co.minevel.cas.ui.media.RecordVideo
import za.co.minevel.cas.ui.media.RecordVoiceNote
import za.co.minevel.cas.ui.media.TakePhoto
import java.io.File
import java.time.Duration

/** Runs the main looper's clock on by [ms] (the app's delayed posts, recording ticks, playback). */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Taps [which] button of the dialog showing last. */
fun answerDialog(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    // Runs whatever the click posted to the main looper, so the caller sees the outcome at once.
    idleFor(0)
}

/** The request [activity] started for a result last (also taken off the list of started activities). */
fun startedForResult(activity: Activity) = shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).nextStartedActivity }

/** The host's camera app: writes a real 640x480 JPEG to the content URI the capture request hands it. */
fun takePicture(request: Intent) = ApplicationProvider.getApplicationContext<Context>().contentResolver
    .openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
    .use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

/**
 * Plays the camera's side of a TakePhoto request: it checks the request is an image capture and
 * writes the JPEG to the EXTRA_OUTPUT URI. It then delivers RESULT_OK with a null data intent, so
 * the picture reaches the screen only through the URI it chose.
 */
fun answerCamera(photo: Activity) {
    val request = startedForResult(photo)
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
    takePicture(request.intent)
    shadowOf(photo).receiveResult(request.intent, Activity.RESULT_OK, null)
}

/** The recorder a RecordVoiceNote/RecordVideo screen is recording with. */
fun recorder(screen: Activity): ShadowMediaRecorder = Shadow.extract(screen.javaClass.declaredFields
    .first { it.type == MediaRecorder::class.java }.apply { isAccessible = true }.get(screen))

/** Record for two seconds, the host's microphone/camera writing [bytes] into the recorder's file, then Stop. */
fun AppTestBase.record(screen: Activity, bytes: ByteArray): File {
    screen.tap(R.id.btnRecord)
    // The file is written only after Record, at the path the recorder was given, as the hardware
    // would write it.
    val file = File(recorder(screen).outputPath).apply { writeBytes(bytes) }
    // Two seconds of clock let the screen's recording timers run before Stop.
    idleFor(2000)
    screen.tap(R.id.btnStop)
    return file
}

/** Runs the media screen [caller] started for result through [use] and hands its result back to [caller]. */
fun <T : Activity> AppTestBase.mediaScreen(caller: Activity, cls: Class<T>, use: (T) -> Unit) {
    val request = startedForResult(caller)
    // Fails unless the caller started exactly the screen class expected.
    assertEquals(cls.name, request.intent.component!!.className)
    val screen = launch(cls, request.intent).get()
    use(screen)
    // The screen's result code and intent go to the caller unchanged, as the platform would
    // deliver them on finish.
    shadowOf(caller).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
}

fun AppTestBase.takePhoto(caller: Activity) = mediaScreen(caller, TakePhoto::class.java) { answerCamera(it) }

/** Records [bytes] on the RecordVoiceNote/RecordVideo screen [caller] started, and saves them. */
fun <T : Activity> AppTestBase.recordOn(caller: Activity, cls: Class<T>, bytes: ByteArray) = mediaScreen(caller, cls) {
    // Save comes after record() has stopped, so the screen returns a finished recording.
    record(it, bytes)
    it.tap(R.id.btnSave)
}

/** The device's recorder: stop() with nothing captured yet throws, as MediaRecorder does right after start. */
@Implements(MediaRecorder::class)
class DeviceRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        // An empty output file stands for nothing captured; only then does stop throw, otherwise
        // the shadow's normal stop runs.
        if (File(outputPath).length() == 0L) throw RuntimeException("stop failed.")
        super.stop()
    }
}

class MediaTest : AppTestBase() {
    private fun Activity.enabled(id: Int) = findViewById<Button>(id).isEnabled

    @Test
    fun takePhotoHalvesTheCameraPictureAndReturnsItsPath() {
        val photo = launch(TakePhoto::class.java).get()
        answerCamera(photo)
        assertTrue(photo.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(photo).resultCode)
        val path = shadowOf(photo).resultIntent.getStringExtra("filePath")!!
        // decodeFile fills outWidth and outHeight in the options it is given.
        val size = BitmapFactory.Options().also { BitmapFactory.decodeFile(path, it) }
        // The camera's 640x480 picture comes back as 320x240, with each side halved.
        assertEquals(320 to 240, size.outWidth to size.outHeight)
        // Only the returned picture is kept.
        assertEquals(listOf(File(path).name), File(context.filesDir, "images").list()!!.toList())
    }

    @Test
    fun cancelledCameraCancelsThePhoto() {
        val photo = launch(TakePhoto::class.java).get()
        val request = shadowOf(photo).nextStartedActivityForResult
        // The camera cancels and writes nothing; the screen passes the cancel on and finishes.
        shadowOf(photo).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(photo.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).resultCode)
    }

    @Test
    fun voiceNoteRecordsPlaysAndSavesItsPath() {
        val note = launch(RecordVoiceNote::class.java).get()
        note.tap(R.id.btnRecord)
        assertEquals(context.getString(R.string.recording), note.text(R.id.txtStatus))
        // The 64 bytes stand for captured audio and are written before Stop, so the file is not
        // empty when stop runs.
        val file = File(recorder(note).outputPath).apply { writeBytes(ByteArray(64) { 1 }) }
        note.tap(R.id.btnStop)
        assertEquals(context.getString(R.string.recording_stopped), note.text(R.id.txtStatus))

        // The host plays what the microphone recorded: one second of audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        // MediaInfo(1000, 0) makes a 1000 ms clip with no preparation delay; Save stays disabled
        // while it plays and is enabled once idleFor(1100) passes its end.
        note.tap(R.id.btnPlay)
        assertEquals(context.getString(R.string.voice_note_playing), note.text(R.id.txtStatus))
        assertFalse(note.enabled(R.id.btnSave))
        idleFor(1100)
        assertTrue(note.enabled(R.id.btnSave))

        note.tap(R.id.btnSave)
        assertEquals(Activity.RESULT_OK, shadowOf(note).resultCode)
        // The result carries the recording's absolute path under voiceNoteFile, and the file is
        // kept.
        assertEquals(file.absolutePath, shadowOf(note).resultIntent.getStringExtra("voiceNoteFile"))
        assertTrue(file.exists())
    }

    @Test
    fun leavingARecordingDeletesIt() {
        val note = launch(RecordVoiceNote::class.java).get()
        val file = record(note, ByteArray(64))
        note.tap(R.id.btnExit)
        // The negative answer keeps both the recording and the screen.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(file.exists() && !note.isFinishing)
        note.tap(R.id.btnExit)
        // Only the positive answer deletes the file and finishes with RESULT_CANCELED.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertFalse(file.exists())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(note).resultCode)
        assertTrue(note.isFinishing)
    }

    @Test
    @org.robolectric.annotation.Config(shadows = [DeviceRecorder::class])
    fun stopRightAfterRecordLeavesNothingToPlayOrSave() {
        val note = launch(RecordVoiceNote::class.java).get()
        note.tap(R.id.btnRecord)
        // Nothing is written between Record and Stop, so DeviceRecorder.stop throws and the screen
        // must show the recording error.
        note.tap(R.id.btnStop)
        assertEquals(context.getString(R.string.error_recording_voice_note), note.text(R.id.txtStatus))
        assertFalse(note.enabled(R.id.btnPlay) || note.enabled(R.id.btnSave))
    }

    @Test
    fun stopEndsThePlayback() {
        val note = launch(RecordVoiceNote::class.java).get()
        val file = record(note, ByteArray(64))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        var player: ShadowMediaPlayer? = null
        // The create listener catches the player's shadow so that its playing state can be read
        // after Stop.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        note.tap(R.id.btnPlay)
        note.tap(R.id.btnStop)
        assertFalse(player!!.isReallyPlaying)
    }

    @Test
    fun leavingWhileRecordingFreesTheMicrophone() {
        val note = launch(RecordVoiceNote::class.java).get()
        note.tap(R.id.btnRecord)
        // The recorder is taken before Exit so the same object is checked after the screen closes.
        val mic = recorder(note)
        note.tap(R.id.btnExit)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        // Leaving during a recording must leave the recorder released, not just stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.state)
    }

    @Test
    fun videoRecordsWithConfigSettingsAndWritesSubtitleCues() {
        val video = launch(RecordVideo::class.java).get()
        video.tap(R.id.btnRecord)
        val recorder = recorder(video)
        // All settings are compared as one list so a mismatch shows every value; max duration is
        // VIDEO_MAX_MINUTES times 60000 ms, for example 2 minutes gives 120000.
        assertEquals(listOf(Config.VIDEO_BITRATE, Config.VIDEO_FRAME_RATE, Config.RESOLUTION_WIDTH, Config.RESOLUTION_HEIGHT,
            Config.VIDEO_MAX_MINUTES * 60000, MediaRecorder.VideoSource.CAMERA, MediaRecorder.OutputFormat.MPEG_4),
            listOf(recorder.videoEncodingBitRate, recorder.videoFrameRate, recorder.videoWidth, recorder.videoHeight,
                recorder.maxDuration, recorder.videoSource, recorder.outputFormat))
        // The subtitle shares the video's path stem: name.mp4 goes with name.vtt.
        val name = recorder.outputPath.removeSuffix(".mp4")
        File(recorder.outputPath).writeBytes(ByteArray(256) { 7 })
        // Two seconds of clock give three one-second cues starting at 0, 1 and 2 seconds, for
        // example 00:00:01.000 --> 00:00:02.000.
        idleFor(2000)
        video.tap(R.id.btnStop)
        assertEquals(context.getString(R.string.recording_stopped), video.text(R.id.txtStatus))

        video.tap(R.id.btnSave)
        assertEquals(Activity.RESULT_OK, shadowOf(video).resultCode)
        val result = shadowOf(video).resultIntent
        assertEquals("$name.mp4", result.getStringExtra("video"))
        assertEquals("$name.vtt", result.getStringExtra("subtitle"))
        // Cue blocks are separated by blank lines; block 0 is the WEBVTT header, and empty blocks
        // are dropped before the timings are compared.
        val cues = File("$name.vtt").readText().split("\n\n")
        assertEquals("WEBVTT", cues[0])
        assertEquals((0..2).map { "00:00:0$it.000 --> 00:00:0${it + 1}.000" }, cues.drop(1).filter { it.isNotEmpty() }.map { it.lines()[0] })
        // The first cue's text line ends with State's GPS position written as lat,long.
        assertTrue(cues[1].lines()[1].endsWith(" ${State.gpsLat},${State.gpsLong}"))
    }
}
