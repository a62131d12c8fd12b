package za.co.minevel.cas.ui.media

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.helper.Util
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records one video from the camera into app-private storage, with a WebVTT subtitle beside it
 * giving the time and GPS position for each second. Save returns both absolute paths under "video"
 * and "subtitle" with RESULT_OK. Leaving through the confirm dialog deletes both files and returns
 * RESULT_CANCELED.
 */
class RecordVideo : AppCompatActivity() {
    private var recorder: MediaRecorder? = null
    private var videoFile: File? = null
    private var subtitleFile: File? = null
    private val svRecording: SurfaceView by lazy { findViewById(R.id.svRecording) }
    private val txtOverlay: TextView by lazy { findViewById(R.id.txtOverlay) }
    private val txtStatus: TextView by lazy { findViewById(R.id.txtStatus) }
    private val btnRecord: Button by lazy { findViewById(R.id.btnRecord) }
    private val btnStop: Button by lazy { findViewById(R.id.btnStop) }
    private val btnSave: Button by lazy { findViewById(R.id.btnSave) }
    private val btnExit: Button by lazy { findViewById(R.id.btnExit) }

    /**
     * One line per second of recording, "yyyy-MM-dd HH:mm:ss lat,long": shown over the preview and
     * written as that second's subtitle cue.
     */
    private val lines = mutableListOf<String>()
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
            val line = "$time ${State.gpsLat},${State.gpsLong}"
            lines.add(line)
            txtOverlay.text = line
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        // Both files share a base name; a new take overwrites the last one.
        val name = "video_" + System.currentTimeMillis()
        videoFile = File(filesDir, "$name.mp4")
        subtitleFile = File(filesDir, "$name.vtt")

        txtOverlay.setText(R.string.click_record_to_start_recording)
        btnStop.isEnabled = false
        btnSave.isEnabled = false

        btnRecord.setOnClickListener {
            btnRecord.isEnabled = false
            btnSave.isEnabled = false
            btnStop.isEnabled = true
            txtStatus.setText(R.string.recording)
            try {
                // MediaRecorder needs this order: sources, format, encoders and their settings,
                // output file, then prepare and start.
                recorder = MediaRecorder().apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setVideoSource(MediaRecorder.VideoSource.CAMERA)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setVideoEncodingBitRate(Config.VIDEO_BITRATE)
                    setVideoFrameRate(Config.VIDEO_FRAME_RATE)
                    setVideoSize(Config.RESOLUTION_WIDTH, Config.RESOLUTION_HEIGHT)
                    setMaxDuration(Config.VIDEO_MAX_MINUTES * 60000)
                    setOutputFile(videoFile!!.absolutePath)
                    setPreviewDisplay(svRecording.holder.surface)
                    // The recorder stops by itself at the maximum duration; finish the take here.
                    setOnInfoListener { _, what, _ ->
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording()
                    }
                    prepare()
                    start()
                }
                lines.clear()
                tick.run()
            } catch (e: Exception) {
                e.printStackTrace()
                recorder?.release()
                recorder = null
                Toast.makeText(this, "Error starting the recording", Toast.LENGTH_SHORT).show()
                txtStatus.text = ""
                btnRecord.isEnabled = true
                btnStop.isEnabled = false
            }
        }

        btnStop.setOnClickListener {
            stopRecording()
        }

        btnSave.setOnClickListener {
            val returnIntent = Intent()
            // The files are kept. The caller receives their paths and takes them over.
            returnIntent.putExtra("video", videoFile!!.absolutePath)
            returnIntent.putExtra("subtitle", subtitleFile!!.absolutePath)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

        btnExit.setOnClickListener {
            confirmExit()
        }

        // override the back press
        onBackPressedDispatcher.addCallback(this) {
            confirmExit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(tick)
        recorder?.release()
    }

    /**
     * Stops the take and writes its subtitle. Called by Stop and at the maximum duration, so a
     * second call finds no recorder and does nothing.
     */
    private fun stopRecording() {
        val r = recorder ?: return
        recorder = null
        handler.removeCallbacks(tick)
        btnStop.isEnabled = false
        btnRecord.isEnabled = true
        try {
            // stop() throws a RuntimeException if no valid video was captured.
            r.stop()
            writeSubtitle()
            btnSave.isEnabled = true
            txtStatus.setText(R.string.recording_stopped)
            txtOverlay.setText(R.string.click_save_or_exit)
        } catch (e: Exception) {
            e.printStackTrace()
            txtStatus.setText(R.string.error_stopping_recording)
            deleteMedia()
        }
        r.release()
    }

    /**
     * Writes one cue per recorded second, e.g.
     * "00:00:01.000 --> 00:00:02.000\n2024-05-01 10:00:01 -26.1,28.0".
     */
    private fun writeSubtitle() {
        val vtt = StringBuilder("WEBVTT\n\n")
        lines.forEachIndexed { i, line ->
            vtt.append("${cueTime(i)} --> ${cueTime(i + 1)}\n$line\n\n")
        }
        subtitleFile!!.writeText(vtt.toString())
    }

    private fun cueTime(seconds: Int): String {
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d.000", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * Delete the video and its subtitle if they exist.
     */
    private fun deleteMedia() {
        videoFile?.delete()
        subtitleFile?.delete()
    }

    /**
     * Confirm if the user wishes to return without saving the recorded media.
     */
    private fun confirmExit() {
        Util().showConfirmationDialog(
            this,
            onConfirm = {
                deleteMedia()
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            },
            onCancel = {},
            title = "Leave Recording?",
            message = "Are you sure you want to leave recording, any recorded video will be deleted?"
        )
    }
}
