package za.co.minevel.cas.network

import android.util.Log
import android.widget.Toast
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import za.co.minevel.cas.MainActivity

/**
 * The device's websocket in the room of its imei. MainActivity.handleWebSocket reads status,
 * failureCount and lastFailure on each resume to decide whether to connect again. A text the
 * server sends is shown on the activity as a toast.
 */
class RoomWebSocketListener(private val imei: String, private val activity: MainActivity) : WebSocketListener() {
    var status = "none"
    var failureCount = 0
    /**
     * Epoch ms of the last failure.
     */
    var lastFailure = 0L

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d("CAS", "WebSocket connected to room $imei")
        status = "connected"
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Log.d("CAS", "WebSocket message: $text")
        activity.runOnUiThread {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        status = "disconnected"
        // Answer the server's close so the connection ends.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        status = "disconnected"
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.d("CAS", "WebSocket failure: ${t.message}")
        status = "failed"
        failureCount++
        lastFailure = System.currentTimeMillis()
    }
}
