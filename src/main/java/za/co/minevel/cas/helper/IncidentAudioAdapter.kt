package za.co.minevel.cas.helper

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import za.co.minevel.cas.R
import za.co.minevel.cas.data.IncidentMedia
import za.co.minevel.cas.ui.views.MediaViewer

/**
 * One microphone-icon card per voice note; each card opens its audio in MediaViewer.
 */
class IncidentAudioAdapter(private val incidentMediaList: List<IncidentMedia>) : RecyclerView.Adapter<IncidentAudioAdapter.AudioViewHolder>() {

    class AudioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView.findViewById(R.id.cardView1)
        private val ivImage: ImageView = itemView.findViewById(R.id.ivImage)

        fun bind(incidentMedia: IncidentMedia) {
            ivImage.setImageResource(android.R.drawable.ic_btn_speak_now)
            cardView.setOnClickListener {
                val i = Intent(itemView.context, MediaViewer::class.java)
                i.putExtra("media", incidentMedia)
                itemView.context.startActivity(i)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_audio, parent, false)
        return AudioViewHolder(v)
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        holder.bind(incidentMediaList[position])
    }

    override fun getItemCount(): Int {
        return incidentMediaList.size
    }
}
