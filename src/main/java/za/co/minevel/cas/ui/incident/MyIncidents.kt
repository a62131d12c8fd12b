/*
 * Shows the incidents from the api/v1/incidents/my endpoint as cards and opens IncidentDetail for
 * a tapped card. Every onResume hides the list and, after Config.TESTING_DELAY, calls
 * fetchIncidents; its OkHttp callback parses the JSON array into incidentCardList off the main
 * thread, then createCards binds it on the UI thread. Each failure goes through errorOut, which
 * opens Result and finishes this screen.
 */
package za.co.minevel.cas.ui.incident

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import za.co.minevel.cas.Config
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.data.IncidentCard
import za.co.minevel.cas.helper.IncidentsAdapter
import za.co.minevel.cas.ui.views.Result

class MyIncidents : AppCompatActivity() {
    private val btnExit: Button by lazy { findViewById<Button>(R.id.btnExit) }
    private val incidentsRecyclerView: RecyclerView by lazy { findViewById(R.id.incidentsRecyclerView) }
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progressBar) }
    /**
     * Replaced with a fresh list on each successful response; written on the OkHttp callback
     * thread and read by the tap handler on the main thread.
     */
    private var incidentCardList: List<IncidentCard> = emptyList()
    /**
     * Never cleared, so every resume appends the fetched slugs again; its only reader is a log
     * line.
     */
    private val incidents = mutableListOf("")
    private lateinit var incidentsAdapter: IncidentsAdapter
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private var selectedIncident: IncidentCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_incidents)

        layoutManager = LinearLayoutManager(this)
        incidentsRecyclerView.layoutManager = layoutManager

        btnExit.setOnClickListener {
            finish()
        }

        // The reported position indexes incidentCardList directly, which matches the adapter
        // because createCards builds it from that same list.
        incidentsRecyclerView.addOnItemTouchListener(
            IncidentsAdapter.RecyclerTouchListener(applicationContext,
                incidentsRecyclerView, object : IncidentsAdapter.ClickListener {
                    override fun onClick(position: Int) {
                        selectedIncident = incidentCardList[position]
                        val intent =
                            Intent(this@MyIncidents, IncidentDetail::class.java)
                        // IncidentDetail is given only the slug, under the key incident_slug.
                        intent.putExtra("incident_slug", selectedIncident!!.slug)
                        startActivity(intent)
                    }

                    override fun onLongClick(position: Int) {
                    }
                }
            )
        )
    }

    /**
     * Runs on every return to this screen, so coming back from IncidentDetail always refetches;
     * the delayed post calls fetchIncidents on the main thread.
     */
    override fun onResume() {
        super.onResume()
        incidentsRecyclerView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        Handler(Looper.getMainLooper()).postDelayed({
            fetchIncidents()
        }, Config.TESTING_DELAY)
    }

    /**
     * Empty override: the system back action does nothing, leaving btnExit as the way to close
     * this screen.
     */
    override fun onBackPressed() {
    }

    private fun fetchIncidents() {
        // Plain concatenation, so Config.BASE_URL must end with a slash.
        val url = "${Config.BASE_URL}api/v1/incidents/my"
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${State.user!!.getJWT()}")
            .build()
        // enqueue returns at once and invokes the callback on an OkHttp worker thread, which is
        // why view changes below go through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                }
                errorOut("Error Fetching Incidents", e.message.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                }
                // A non-2xx status is logged with its body, and errorOut receives the HTTP status
                // message as details.
                if (!response.isSuccessful) {
                    Log.e("CAS", "Failed to fetch data: ${response.body?.string()}")
                    errorOut("Error Fetching Categories", response.message)
                } else {
                    // Cleared before parsing so entries from an earlier fetch never mix with this
                    // one.
                    incidentCardList = listOf()
                    if (response.body != null) {
                        val responseString = response.body!!.string()
                        Log.d("CAS", "INCIDENTS: $responseString")
                        // A body that is not a JSON array, or an entry missing any key read below,
                        // throws JSONException, and an unzoned created_date DateTimeParseException:
                        // either goes to Result as an error.
                        try {
                            val responseArray = JSONArray(responseString)
                            val outputFormatter =
                                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                            // An empty array calls errorOut but does not return, so execution
                            // continues to createCards with an empty list after Result has started
                            // and this activity finished.
                            if (responseArray.length() == 0) {
                                errorOut("No Incidents", "No incidents found")
                            }
                            for (i in 0 until responseArray.length()) {
                                val incident = responseArray.getJSONObject(i)
                                Log.d("CAS", "Incident: $incident")
                                // created_date is a zoned timestamp; convert it to local time
                                // in the output format
                                val utcDateTime =
                                    ZonedDateTime.parse(incident.getString("created_date"))
                                // For example, a created_date at 10:00 with offset +00:00 becomes
                                // 12:00 on a device whose default zone is two hours ahead.
                                val localDateTime =
                                    utcDateTime.withZoneSameInstant(ZoneId.systemDefault())
                                        .toLocalDateTime()
                                // incidentCardList is a read-only List var, so += builds a new
                                // list on each iteration.
                                incidentCardList += IncidentCard(
                                    incident.getString("subject"),
                                    incident.getString("slug"),
                                    localDateTime.format(outputFormatter),
                                    incident.getString("status"),
                                    incident.getString("category"),
                                    incident.getString("priority"),
                                    incident.getString("trip_number"),
                                    incident.getString("registration"),
                                    incident.getString("id_number"),
                                )
                            }
                        } catch (e: Exception) {
                            // Returning here skips createCards; incidentCardList may still hold
                            // the entries parsed before the failing one.
                            errorOut("Error Decoding Incidents", e.message.toString())
                            return
                        }
                        incidents.addAll(incidentCardList.map { it.slug })
                        Log.d("CAS", "Incidents: $incidents")

                        // createCards touches views, so it is posted to the main thread.
                        runOnUiThread {
                            createCards()
                        }

                    } else {
                        // Reached only on a successful status with no body.
                        Log.e("CAS", "No response body")
                        errorOut("Error Decoding Categories", "No response body")
                    }
                }
            }
        })
    }

    /**
     * Builds a new adapter from the current incidentCardList on each call and reveals the list
     * that onResume hid.
     */
    private fun createCards() {
        incidentsAdapter = IncidentsAdapter(incidentCardList)
        incidentsRecyclerView.adapter = incidentsAdapter
        incidentsRecyclerView.visibility = View.VISIBLE
    }

    /**
     * Opens Result with state error and both messages as extras, then finishes this activity so
     * backing out of Result does not return here.
     */
    private fun errorOut(message: String, messageDetails: String) {
        val result = Intent(this, Result::class.java)
        result.putExtra("state", "error")
        result.putExtra("message", message)
        result.putExtra("messageDetails", messageDetails)
        startActivity(result)
        finish()
    }
}
