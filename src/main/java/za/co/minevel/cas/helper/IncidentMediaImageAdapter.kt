/*
 * Shows a list of IncidentMedia as RecyclerView cards that all carry the same icon. The card
 * layout and icon come from the constructor, defaulting to the image card and gallery icon, so a
 * subclass changes only those two. Binding sets the icon and a click listener, and a click sends
 * the whole IncidentMedia to MediaViewer as a Serializable extra.
 */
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
 * One gallery-icon card per image; each card opens its image in MediaViewer. IncidentAudioAdapter
 * is the same list with another card and icon.
 */
open class IncidentMediaImageAdapter(
    private val incidentMediaList: List<IncidentMedia>,
    private val layout: Int = R.layout.item_image,
    private val icon: Int = android.R.drawable.ic_menu_gallery
) : RecyclerView.Adapter<IncidentMediaImageAdapter.ImageViewHolder>() {

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView.findViewById(R.id.cardView1)
        private val ivImage: ImageView = itemView.findViewById(R.id.ivImage)

        /**
         * The icon is passed in on each bind because the holder is a nested class, not an inner
         * one, and cannot read the adapter's field.
         */
        fun bind(incidentMedia: IncidentMedia, icon: Int) {
            ivImage.setImageResource(icon)
            cardView.setOnClickListener {
                val i = Intent(itemView.context, MediaViewer::class.java)
                i.putExtra("media", incidentMedia)
                itemView.context.startActivity(i)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        // Inflating with attachToRoot false leaves RecyclerView to add the card itself.
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ImageViewHolder(v)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(incidentMediaList[position], icon)
    }

    override fun getItemCount(): Int {
        return incidentMediaList.size
    }
}
