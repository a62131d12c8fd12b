/*
 * One gate trigger agent entry: agent id, command, command name and the device ids it applies to.
 */
package za.co.minevel.cas.data

data class GateTriggerAgentConfig(
    val agent_id: String,
    val command: String,
    val command_name: String,
    val devices: List<Int>
)
