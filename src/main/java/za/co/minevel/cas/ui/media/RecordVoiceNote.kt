package za.co.minevel.cas.ui.media

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import za.co.minevel.cas.R
import java.io.File
import java.io.IOException

/**
 * Records one voice note into app-private storage. Save returns its absolute path under
 * "voiceNoteFile" with RESULT_OK. Leaving through the confirm dialog deletes the file and returns
 * RESULT_CANCELED.
 */
class RecordVoiceNote : AppCompatActivity() {
    private var myAudioRecorder: MediaRecorder? = null
    private var myPlayer: MediaPlayer? = null
    private var file: File? = null
    private val txtStatus: TextView by lazy { findViewById(R.id.txtStatus) }
    private val btnRecord: Button by lazy { findViewById(R.id.btnRecord) }
    private val btnStop: Button by lazy { findViewById(R.id.btnStop) }
    private val btnPlay: Button by lazy { findViewById(R.id.btnPlay) }
    private val btnExit: Button by lazy { findViewById(R.id.btnExit) }
    private val btnSave: Button by lazy { findViewById(R.id.btnSave) }

    /**
     * Fixed when the instance is built, so every take in this activity writes to the same name and
     * a new recording overwrites the last one.
     */
    private val fileName = "recording_" + System.currentTimeMillis() + ".3gp"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_voice_note)

        // Set here rather than in the field initialiser because applicationContext is only
        // available once the activity is created.
        file = File(applicationContext.filesDir, fileName)

        // disable some buttons
        btnStop.isEnabled = false
        // Play and Save stay off until a recording has been stopped, so there is a finished file
        // to play or return.
        btnPlay.isEnabled = false
        btnSave.isEnabled = false

        btnRecord.setOnClickListener {
            btnPlay.isEnabled = false
            btnSave.isEnabled = false
            btnStop.isEnabled = true
            btnRecord.isEnabled = false
            txtStatus.setText(R.string.recording)
            try {
                myAudioRecorder = MediaRecorder()
                // MediaRecorder needs this order: source, format, encoder, output file, then
                // prepare and start. Any other order throws IllegalStateException, which the
                // general catch below handles.
                myAudioRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
                myAudioRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                myAudioRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                myAudioRecorder!!.setOutputFile(file!!.absolutePath)

                myAudioRecorder!!.prepare()
                myAudioRecorder!!.start()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
                txtStatus.setText(R.string.error_recording_voice_note)
                // Removes any partial file so a failed take cannot be saved.
                deleteMedia()
                failTake()
            } catch (e: Exception) {
                e.printStackTrace()
                txtStatus.setText(R.string.error_recording_voice_note)
                deleteMedia()
                failTake()
            }
        }

        btnStop.setOnClickListener {
            btnStop.isEnabled = false
            btnPlay.isEnabled = true
            btnRecord.isEnabled = true
            btnSave.isEnabled = true
            try {
                // Stop is also enabled during playback, when no recorder exists, so a null
                // recorder is skipped and the playback is ended instead.
                myPlayer?.release()
                myPlayer = null
                if (myAudioRecorder != null) {
                    // stop() throws a RuntimeException if no valid audio was captured, for example
                    // when stopped right after start. That case goes to the catch below, which
                    // deletes the file and frees the recorder.
                    myAudioRecorder!!.stop()
                    myAudioRecorder!!.release()
                    myAudioRecorder = null
                }

                // set buttons
                btnRecord.isEnabled = true
                btnExit.isEnabled = true
                btnSave.isEnabled = true
                btnPlay.isEnabled = true
                btnStop.isEnabled = false
                txtStatus.setText(R.string.recording_stopped)
            } catch (e: Exception) {
                e.printStackTrace()
                txtStatus.setText(R.string.error_recording_voice_note)
                deleteMedia()
                failTake()
            }
        }

        btnPlay.setOnClickListener {
            val player = MediaPlayer()
            try {
                player.setDataSource(file!!.absolutePath)
                player.prepare()

                // set buttons
                btnRecord.isEnabled = false
                btnExit.isEnabled = false
                btnSave.isEnabled = false
                btnPlay.isEnabled = false
                btnStop.isEnabled = true
                txtStatus.setText(R.string.voice_note_playing)

                myPlayer = player
                player.start()
                // Restores the idle button state when playback ends. Save and Exit are locked
                // while audio plays.
                player.setOnCompletionListener {
                    // set buttons
                    btnRecord.isEnabled = true
                    btnExit.isEnabled = true
                    btnSave.isEnabled = true
                    btnPlay.isEnabled = true
                    btnStop.isEnabled = false
                    txtStatus.setText("")
                    player.release()
                    myPlayer = null
                }
            } catch (e: IOException) {
                e.printStackTrace()
                player.release()
                // A file that cannot be played is no recording to save.
                txtStatus.setText(R.string.error_recording_voice_note)
                btnPlay.isEnabled = false
                btnSave.isEnabled = false
            }
        }

        btnSave.setOnClickListener {
            val returnIntent = Intent()
            // The file is kept. The caller receives only its path and takes over the file.
            returnIntent.putExtra("voiceNoteFile", file!!.absolutePath)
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

    /**
     * Delete temporary file if required.
     */
    private fun deleteMedia() {
        // Does nothing when no file has been written yet.
        if (file != null && file!!.exists()) {
            file!!.delete()
        }
    }

    /**
     * A failed take: frees the recorder and with it the microphone, and leaves Record to try again;
     * the file is gone, so there is nothing to play or save.
     */
    private fun failTake() {
        myAudioRecorder?.release()
        myAudioRecorder = null
        btnRecord.isEnabled = true
        btnStop.isEnabled = false
        btnPlay.isEnabled = false
        btnSave.isEnabled = false
    }

    /**
     * Confirm if the user wishes to return without saving the recorded media.
     */
    private fun confirmExit() {
        // Not cancelable, so only Yes or No can close the dialog. Yes stops any take or playback and
        // deletes the recording before returning RESULT_CANCELED.
        AlertDialog.Builder(this)
            .setTitle("Leave Recording?")
            .setMessage("Are you sure you want to leave recording, any recorded audio will be deleted?")
            .setPositiveButton("Yes") { _, _ ->
                myAudioRecorder?.release()
                myPlayer?.release()
                deleteMedia()
                val returnIntent = Intent()
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finish()
            }
            .setNegativeButton("No") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .show()
    }
}
