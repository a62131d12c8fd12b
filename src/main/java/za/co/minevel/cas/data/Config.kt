/*
 * Holds a list of gate trigger agent settings under a field named after the JSON key.
 */
package za.co.minevel.cas.data

data class Config(
    val gate_trigger_agents_config: List<GateTriggerAgentConfig>
)
