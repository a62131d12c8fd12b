package za.co.minevel.cas.ui.media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import za.co.minevel.cas.R
import java.io.File
import java.io.FileOutputStream
import java.util.Date

/**
 * Opens the camera as soon as it is created. It stamps the capture time onto the photo, halves its
 * dimensions and returns the JPEG path under "filePath".
 */
class TakePhoto : AppCompatActivity() {
    private var photoFile: File? = null

    /**
     * After the intent for taking a picture launches, take the photo taken and save and compress to the app storage.
     */
    private val takePictureLauncher =
        registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { isSuccessful: Boolean ->
            if (isSuccessful) {
                val directory = File(
                    applicationContext.filesDir
                        .toString() + "/images/"
                )
                val currentTimestamp =
                    DateFormat
                    .format("yyyy-MM-dd HH:mm:ss", Date())
                    .toString()
                // createTempFile adds random characters to the prefix, so names stay unique. The
                // directory was created in takePicture.
                val photoCompressed = File.createTempFile(
                    "photo_compressed_" + System.currentTimeMillis(),
                    ".jpg", directory
                )

                // add timestamp to photo
                // Load the saved image into a bitmap
                val bitmap = BitmapFactory.decodeFile(photoFile!!.absolutePath)
                // Create a mutable bitmap to draw on
                val mutableBitmap = bitmap.copy(Bitmap.Config.RGB_565, true)
                // Create a canvas to draw on
                val canvas = Canvas(mutableBitmap)
                // Create a Paint object for the text
                val paint = Paint()
                // Set the text color to yellow
                paint.color = Color.YELLOW
                // Set the text size to 100
                paint.textSize = 100f
                // Draw the timestamp on the canvas using the paint object
                canvas.drawText(currentTimestamp, 100f, 100f, paint)

                val width = bitmap.width
                val height = bitmap.height

                // Example: 4000x3000 becomes 2000x1500, a quarter of the pixels. The stamp shrinks
                // with it to about 50px.
                val compressedBitmap = Bitmap.createScaledBitmap(mutableBitmap, width / 2, height / 2, true)
                val fos = FileOutputStream(photoCompressed)
                // Quality 100, so the size saving comes only from the halved dimensions.
                compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.close()

                bitmap.recycle()
                mutableBitmap.recycle()
                compressedBitmap.recycle()

                // delete the non-compressed photo if it exists
                photoFile?.delete()

                // return the path of the photo
                val returnIntent = Intent()
                returnIntent.putExtra("filePath", photoCompressed.absolutePath)
                setResult(RESULT_OK, returnIntent)
                finish()
            } else {
                val returnIntent = Intent()
                setResult(RESULT_CANCELED, returnIntent)
                finish()
            }

        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         setContentView(R.layout.activity_main)

        // Launch the camera to take a picture
        takePicture()
    }

    /**
     * Take a picture using the camera app.
     */
    private fun takePicture() {
        // Create a file to save the picture
        val directory = File(
            applicationContext.filesDir
                .toString() + "/images/"
        )
        // createTempFile throws IOException if the directory is missing.
        if (!directory.exists()) {
            directory.mkdirs() // Create the directory if it doesn't exist
        }
        photoFile = File.createTempFile(
            "photo_" + System.currentTimeMillis(),
            ".jpg", directory
        )

        if (photoFile == null) {
            Toast.makeText(this, "Error occurred while creating the File", Toast.LENGTH_SHORT).show()
            finish()
        }

        // Get the URI of the file using FileProvider
        val photoURI = FileProvider.getUriForFile(this, "${packageName}.fileprovider", photoFile!!)
        // Launch camera to take a picture using ActivityResultLauncher
        takePictureLauncher.launch(photoURI)
    }
}
