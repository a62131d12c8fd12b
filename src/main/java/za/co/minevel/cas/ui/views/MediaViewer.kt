/*
 * Shows one IncidentMedia, passed as the "media" extra, by loading STATIC_URL followed by its
 * filePath into a zoomable WebView. If building or loading the page throws, the activity opens
 * Result with an error state and messages and then finishes. The exit button hides and destroys
 * the WebView before finishing.
 */
package za.co.minevel.cas.ui.views

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.data.IncidentMedia

class MediaViewer : AppCompatActivity() {
  private var media: IncidentMedia? = null
  /**
   * The lazy views are looked up on first use, which has to come after setContentView.
   */
  private val webView: WebView by lazy { findViewById(R.id.webView) }
  private val btnExit: Button by lazy { findViewById(R.id.btnExit) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_web_view)

    media = intent.getSerializableExtra("media") as IncidentMedia

    if (media == null) {
      val resultIntent = Intent(this, Result::class.java)
      resultIntent.putExtra("state", "error")
      resultIntent.putExtra("message", "Invalid incident")
      resultIntent.putExtra("messageDetails", "The incident slug is invalid or not set")

      startActivity(resultIntent)
      finish()
    }

    try {

      val imageUrl = "${Config.STATIC_URL}${media!!.filePath}"

      // Set up the media viewer
      webView.apply {
        visibility = View.VISIBLE
        // Overview mode together with a wide viewport scales the loaded page to fit the screen
        // width.
        settings.setLoadWithOverviewMode(true)
        settings.setUseWideViewPort(true)
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        loadUrl(imageUrl)
      }
    } catch (e: Exception) {
      val resultIntent = Intent(this, Result::class.java)
      resultIntent.putExtra("state", "error")
      resultIntent.putExtra("message", "Invalid media")
      resultIntent.putExtra("messageDetails", "The media is invalid or not set")

      startActivity(resultIntent)
      finish()
    }

    // Let the exit btn exit the web view
    btnExit.setOnClickListener {
      webView.visibility = View.GONE
      // The WebView is destroyed before finish so it stops loading and releases its resources.
      webView.destroy()
      finish()
    }
  }
}
