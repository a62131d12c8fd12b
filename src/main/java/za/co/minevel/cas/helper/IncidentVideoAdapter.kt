/*
 * Lists an incident's video attachments as cards inflated from item_video. Binding shows nothing
 * from the item and only sets a click listener that starts MediaViewer with the clicked
 * IncidentMedia under the "media" key.
 */
package za.co.minevel.cas.helper

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import za.co.minevel.cas.R
import za.co.minevel.cas.data.IncidentMedia
import za.co.minevel.cas.ui.views.MediaViewer

class IncidentVideoAdapter(private val incidentMediaList: List<IncidentMedia>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView.findViewById(R.id.cardView1)

        fun bind(incidentMedia: IncidentMedia) {
            // Each bind replaces the previous listener, so a recycled card opens the item it
            // currently shows.
            cardView.setOnClickListener {
                val i = Intent(itemView.context, MediaViewer::class.java)
                i.putExtra("media", incidentMedia)
                itemView.context.startActivity(i)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)
        return VideoViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val incidentMedia = incidentMediaList[position]

        // Checked because the adapter is declared over the base ViewHolder type;
        // onCreateViewHolder only returns VideoViewHolder.
        if (holder is VideoViewHolder) {
            holder.bind(incidentMedia)
        }
    }

    override fun getItemCount(): Int {
        return incidentMediaList.size
    }
}
