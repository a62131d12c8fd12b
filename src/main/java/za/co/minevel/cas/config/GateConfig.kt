/*
 * Fetches this site's access configuration from the server and stores it in shared mutable fields
 * that other code reads: the gate trigger agents, the inbound and outbound inspection checklists,
 * and which scan directions this device allows. getConfig only queues an authenticated Volley GET
 * and returns at once, so the fields change later on the response thread, and nothing signals when
 * that happens. Each section is applied only if its key is present, so values from an earlier
 * fetch stay when a key is absent. The agent list is the exception: it is always cleared first.
 */
package za.co.minevel.cas.config

import android.content.Context
import android.util.Log
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONArray
import org.json.JSONObject
import za.co.minevel.cas.CAS
import za.co.minevel.cas.Config
import za.co.minevel.cas.State
import za.co.minevel.cas.data.GateTriggerAgentConfig

object GateConfig {
    /**
     * Question texts for inbound inspections, replaced as a whole only when the response has the
     * matching checklist key.
     */
    var checklistInbound = arrayOf<String>()
    var checklistOutbound = arrayOf<String>()
    var allowCheckIn = true
    var allowCheckOut = true
    /**
     * Emptied at the start of each successful response and then rebuilt from the array.
     */
    var boomGateAgentsConfig: MutableList<GateTriggerAgentConfig> = mutableListOf()

    fun getConfig(context: Context) {
        var url = "${Config.BASE_URL}api/v1/access-config/${State.device?.siteId}"
        val queue = (context.applicationContext as CAS).requestQueue
        val jsonObjectRequest = object: JsonObjectRequest(
            Method.GET,
            url,
            null,
            { response ->
                Log.v("CAS", "GATE CONFIG RESPONSE: $response")
                try{
                    // Clearing happens before parsing, so if an entry throws partway through, the
                    // list keeps only the agents parsed before it.
                    boomGateAgentsConfig.clear()
                    // The "config" field holds JSON encoded as a string, so it is parsed a second
                    // time into an object.
                    val configString: String = response.getString("config")
                    val config = JSONObject(configString)

                    if(config.has("gate_trigger_agents_config")){
                        val boomGateAgentsConfigArr = config.getJSONArray("gate_trigger_agents_config")
                        for(index in 0 until boomGateAgentsConfigArr.length()){
                            val gateTriggerAgent = boomGateAgentsConfigArr.getJSONObject(index)
                            val agentId = gateTriggerAgent.getString("agent_id")
                            val command = gateTriggerAgent.getString("command")
                            val commandName = gateTriggerAgent.getString("command_name")
                            val devicesArr = gateTriggerAgent.getJSONArray("devices")
                            val devicesList = devicesArr.toIntList()
                            boomGateAgentsConfig.add(GateTriggerAgentConfig(agentId, command, commandName, devicesList))
                        }
                    }

                    if(config.has("inspection_checklist_in")){
                        val inboundChecklist = config.getJSONObject("inspection_checklist_in")
                        val questions = inboundChecklist.getJSONArray("inspection_questions")
                        // Reset before appending so repeated fetches do not add up; each += on an
                        // Array allocates a new array one element longer.
                        checklistInbound = arrayOf()
                        for(index in 0 until questions.length()){
                            checklistInbound += questions.getString(index)
                        }
                    }

                    if(config.has("inspection_checklist_out")){
                        val outboundChecklist = config.getJSONObject("inspection_checklist_out")
                        val questions = outboundChecklist.getJSONArray("inspection_questions")
                        checklistOutbound = arrayOf()
                        for(index in 0 until questions.length()){
                            checklistOutbound += questions.getString(index)
                        }
                    }

                    // Scanning direction allowed for this device
                    if(config.has("device_scanning_config")){
                        val deviceScanningConfig = config.getJSONArray("device_scanning_config")
                        for(index in 0 until deviceScanningConfig.length()){
                            val deviceEntry = deviceScanningConfig.getJSONObject(index)
                            // Only the entry whose device_id matches this device applies; if
                            // several match, the last one wins.
                            if (State.device != null && deviceEntry.getInt("device_id") == State.device!!.id){
                                val scanning = deviceEntry.getString("scanning")
                                // An unrecognised value leaves both flags as they were; for
                                // example, "Out" gives allowCheckIn false and allowCheckOut true.
                                when(scanning){
                                    "In" -> {
                                        allowCheckIn = true
                                        allowCheckOut = false
                                    }
                                    "Out" -> {
                                        allowCheckIn = false
                                        allowCheckOut = true
                                    }
                                    "Both" -> {
                                        allowCheckIn = true
                                        allowCheckOut = true
                                    }
                                }
                            }
                        }
                    }

                } catch(e: Exception){
                    // One handler covers every section, so sections already applied before an
                    // exception stay in effect.
                    Log.e("CAS", "GATE CONFIG ERROR device_scanning_config: $e")
                }
            },
            { error ->
                Log.e("CAS", "GATE CONFIG ERROR RESPONSE: $error")
            }
        ) {
            override fun getHeaders(): MutableMap<String, String>? {
                val params = HashMap<String, String>()
                // The token is read when Volley asks for headers, not when getConfig is called.
                params["Authorization"] = "Bearer " + State.user?.getJWT()
                return params
            }
        }
        // Adding to the queue is asynchronous, so callers reading the fields right after this
        // still see the previous values.
        queue.add(jsonObjectRequest)
    }

    fun JSONArray.toIntList(): List<Int>{
        // Reads each element with getInt; an element that cannot be read as a number throws, which
        // the response handler catches.
        return List(length()){ getInt(it) }
    }

}
