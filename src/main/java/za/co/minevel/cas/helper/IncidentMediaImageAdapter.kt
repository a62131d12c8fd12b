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
 * One gallery-icon card per image; each card opens its image in MediaViewer.
 */
class IncidentMediaImageAdapter(private val incidentMediaList: List<IncidentMedia>) : RecyclerView.Adapter<IncidentMediaImageAdapter.ImageViewHolder>() {

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView.findViewById(R.id.cardView1)
        private val ivImage: ImageView = itemView.findViewById(R.id.ivImage)

        fun bind(incidentMedia: IncidentMedia) {
            ivImage.setImageResource(android.R.drawable.ic_menu_gallery)
            cardView.setOnClickListener {
                val i = Intent(itemView.context, MediaViewer::class.java)
                i.putExtra("media", incidentMedia)
                itemView.context.startActivity(i)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false)
        return ImageViewHolder(v)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(incidentMediaList[position])
    }

    override fun getItemCount(): Int {
        return incidentMediaList.size
    }
}
