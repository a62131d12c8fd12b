/*
 * Shows the gate trigger commands set up for the current device and sends the one the user picks
 * to the server. On each resume both command lists are emptied, and after a short delay
 * fetchCommands keeps the GateConfig entries that name State.device's id and binds them to the
 * list. A tap passes the matching command through openBoomGate to openBoomGateWithAgent, which
 * sends an authorised GET built with the intent's logId. Leaving the screen always goes through a
 * confirmation dialog.
 */
package za.co.minevel.cas.ui.gate

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import za.co.minevel.cas.CAS
import za.co.minevel.cas.Config
import za.co.minevel.cas.MainActivity
import za.co.minevel.cas.R
import za.co.minevel.cas.State
import za.co.minevel.cas.config.GateConfig
import za.co.minevel.cas.data.GateTriggerAgentConfig
import za.co.minevel.cas.helper.AgentConfigAdaptor
import za.co.minevel.cas.helper.IncidentsAdapter

class BoomGate : AppCompatActivity() {

    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var agentCommandsAdapter : AgentConfigAdaptor
    private val agentsRecyclerView by lazy { findViewById<RecyclerView>(R.id.agentsRecyclerView) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progressBar) }
    private val btnBack by lazy { findViewById<Button>(R.id.btnBack) }
    /**
     * Full config list as last read. deviceCommands holds only the entries for this device and is
     * the list the adapter shows, so row positions index into it.
     */
    private var commands: List<GateTriggerAgentConfig> = listOf()
    private var deviceCommands: List<GateTriggerAgentConfig> = listOf()
    private var agentCommand: GateTriggerAgentConfig? = null
    // log id passed in through the intent
    private var logId: String = ""


    /**
     * Does not call super, so the back gesture never closes the screen by itself. Only the
     * dialog's Continue button does.
     */
    override fun onBackPressed() {
        showDialog()
    }

    override fun onResume() {
        super.onResume()
        // Both lists are emptied on every resume because fetchCommands appends to deviceCommands.
        // Without this, coming back to the screen would list each command again.
        commands = listOf()
        deviceCommands = listOf()
        agentsRecyclerView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        // delay the command retrieval by 0.5 seconds
        Handler(Looper.getMainLooper()).postDelayed({
            fetchCommands()
        }, Config.TESTING_DELAY)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boom_gate)

        // get the logId from the intent
        if (intent.hasExtra("logId")) {
            // The extra is read only when it is present, so a missing one leaves logId empty
            // instead of throwing at the !!.
            logId = intent.getStringExtra("logId")!!
        }

        layoutManager = LinearLayoutManager(this)
        agentsRecyclerView.layoutManager = layoutManager

        agentsRecyclerView.addOnItemTouchListener(
            IncidentsAdapter.RecyclerTouchListener(
                applicationContext,
                agentsRecyclerView,
                object : IncidentsAdapter.ClickListener{
                    override fun onClick(position: Int) {
                        // get the command at the clicked position
                        agentCommand = deviceCommands[position]
                        openBoomGate(agentCommand!!)
                    }

                    override fun onLongClick(position: Int) {
                        // do nothing
                    }
                }
            )
        )

        btnBack.setOnClickListener {
            showDialog()
        }
    }

    private fun fetchCommands() {
        progressBar.visibility = View.GONE
        // get commands from GateConfig object
        commands = GateConfig.boomGateAgentsConfig
        // traverse commands to get the commands specifically configured for this device
        for (command in commands) {
            // A command matches when any of its device ids equals the current device's id. If that
            // id appears twice in devices, the command is added twice.
            for (device in command.devices) {
                if (device == State.device?.id) {
                    // add the command to the deviceCommands list
                    deviceCommands = deviceCommands.plus(command)
                }
            }
        }

        // A new adapter is built on each fetch because deviceCommands is replaced with a new list,
        // not changed in place.
        agentCommandsAdapter = AgentConfigAdaptor(deviceCommands)
        agentsRecyclerView.adapter = agentCommandsAdapter
        agentsRecyclerView.visibility = View.VISIBLE
    }

    /**
     * Every entry in deviceCommands passed this same test, so taps go ahead unless State.device
     * has changed since the fetch. Anything else is ignored without notice.
     */
    private fun openBoomGate(selectedAgent: GateTriggerAgentConfig) {
        // check if this agent is configured for this device
        if(selectedAgent.devices.any { it == State.device?.id }) {
            // open the boom gate
            openBoomGateWithAgent(selectedAgent)
        }
    }

    /**
     * Example: logId 42, agent_id 7 and command open give BASE_URL followed by
     * api/v1/vehicle-access/open-gate/42/7/open.
     */
    private fun openBoomGateWithAgent(agent: GateTriggerAgentConfig) {
        // open the boom gate with the agent
        val url = "${Config.BASE_URL}api/v1/vehicle-access/" +
                "open-gate/$logId/${agent.agent_id}/${agent.command}"
        Log.d("CAS", "Opening boom gate with URL: $url")
        val jsonObjReq = object: JsonObjectRequest(Request.Method.GET, url, null,
            { response ->
                Log.d("CAS", "Boom gate opened: $response")
                // On success this screen opens MainActivity and finishes, so back does not return
                // here. On error the failure is only logged and the list stays up for another tap.
                Toast.makeText(this, "Boom gate opened", Toast.LENGTH_LONG).show()
                // navigate to home page
                val resultMain = Intent(this, MainActivity::class.java)
                startActivity(resultMain)
                // done
                finish()
            },
            { error ->
                Log.e("CAS", "Error opening boom gate: $error")
            }
        ){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                // The !! throws if no user is set when the request headers are built.
                headers["Authorization"] = "Bearer ${State.user!!.getJWT()}"
                return headers
            }
        }
        // The app's one RequestQueue.
        val queue = (application as CAS).requestQueue
        // Add the request to the RequestQueue.
        queue.add(jsonObjReq)
    }

    /**
     * Continue finishes this activity. Cancel has an empty handler, so it only closes the dialog.
     */
    private fun showDialog() {
        // show a dialog with a message
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Gate Trigger")
        builder.setMessage("You have not selected a gate to open. Do you wish to return to the homepage?")
        builder.setPositiveButton("Continue"){ _, _ ->
            finish()
        }
        builder.setNegativeButton("Cancel"){_, _ ->

        }
        val dialog = builder.create()
        // Neither back nor a touch outside the dialog can close it, so one of the two buttons must
        // be pressed.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}
