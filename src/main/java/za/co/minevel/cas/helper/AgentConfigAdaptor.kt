/*
 * Binds a list of GateTriggerAgentConfig entries into RecyclerView rows, one title per row. The
 * adapter keeps the caller's list as given and reads its size and order at each bind, so a change
 * to that list shows only once RecyclerView rebinds.
 */
package za.co.minevel.cas.helper

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.co.minevel.cas.R
import za.co.minevel.cas.data.GateTriggerAgentConfig

/**
 * One card per gate agent command, showing its command_name. Taps are caught by the screen's
 * IncidentsAdapter.RecyclerTouchListener.
 */
class AgentConfigAdaptor(private val items: List<GateTriggerAgentConfig>) : RecyclerView.Adapter<AgentConfigAdaptor.ViewHolder>() {

    /**
     * Looks up the title view once per holder, so each bind only sets text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.itemTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.agent_command_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes straight into items, so it must stay below getItemCount.
        holder.title.text = items[position].command_name
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
