/*
 * Shows an incident's media attachments in a RecyclerView, one card per IncidentMedia, with an
 * icon chosen from its MIME-style file type. onCreateViewHolder inflates the card,
 * onBindViewHolder passes the item at that position to the holder's bind, and a tap on the card
 * opens MediaViewer with that item as the "media" extra.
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

class IncidentUpdatedAttachmentAdapter(private val incidentMediaList: List<IncidentMedia>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class UpdatedAttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView.findViewById(R.id.cardView1)
        private val ivImage: ImageView = itemView.findViewById(R.id.ivImage)

        fun bind(incidentMedia: IncidentMedia) {
            // Takes the part of fileType before its last slash, so "video/mp4" gives "video" and
            // the play icon; fileType must contain a slash, and any prefix other than image, audio
            // or video sets no icon here.
            when (incidentMedia.fileType.substring(0, incidentMedia.fileType.lastIndexOf("/"))) {
                "image" -> ivImage.setImageResource(android.R.drawable.ic_menu_gallery)
                "audio" -> ivImage.setImageResource(android.R.drawable.ic_btn_speak_now)
                "video" -> ivImage.setImageResource(android.R.drawable.ic_media_play)
            }

            cardView.setOnClickListener {
                val i = Intent(itemView.context, MediaViewer::class.java)
                i.putExtra("media", incidentMedia)
                itemView.context.startActivity(i)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpdatedAttachmentViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_updated_attachment, parent, false)
        return UpdatedAttachmentViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val incidentMedia = incidentMediaList[position]

        // The adapter is typed over the base ViewHolder, so the item is bound only after checking
        // it is the holder type created above.
        if (holder is UpdatedAttachmentViewHolder) {
            holder.bind(incidentMedia)
        }
    }

    override fun getItemCount(): Int {
        return incidentMediaList.size
    }
}
