/*
 * Renders incident summaries as cards and provides a touch listener that reports taps and long
 * presses by adapter position. The adapter fills five text views per card from an IncidentCard.
 * RecyclerTouchListener is attached to the RecyclerView separately and routes gestures through a
 * GestureDetector to a ClickListener supplied by the caller.
 */
package za.co.minevel.cas.helper

import android.content.Context
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.co.minevel.cas.R
import za.co.minevel.cas.data.IncidentCard

class IncidentsAdapter(private val items: List<IncidentCard>) : RecyclerView.Adapter<IncidentsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val heading: TextView = view.findViewById(R.id.itemTitle)
        val line1: TextView = view.findViewById(R.id.itemLine1)
        val line2: TextView = view.findViewById(R.id.itemLine2)
        val line3: TextView = view.findViewById(R.id.itemLine3)
        val line4: TextView = view.findViewById(R.id.itemLine4)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.incident_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The heading joins the creation date and slug with a dash, so createdDate "D" and slug
        // "S" give "D - S"; the other lines put a label before their value, except the category
        // line.
        val heading = "${item.createdDate} - ${item.slug}"
        val status = "Status: ${item.status}"
        holder.heading.text = heading
        holder.line1.text = item.category
        holder.line2.text = status
        holder.line3.text = "Trip: ${item.tripNumber}"
        holder.line4.text = "Vehicle: ${item.registration}"
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Callback for RecyclerTouchListener; positions come from getChildAdapterPosition and can be
     * RecyclerView.NO_POSITION when the item's adapter position is not yet known.
     */
    interface ClickListener {
        fun onClick(position: Int)

        fun onLongClick(position: Int)
    }

    class RecyclerTouchListener(context: Context, recyclerView: RecyclerView, private val clickListener: ClickListener?) : RecyclerView.OnItemTouchListener {

        private val gestureDetector: GestureDetector

        init {
            gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                // Returning true makes onTouchEvent report the finger-up of a single tap, and that
                // is what triggers onClick in onInterceptTouchEvent.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    return true
                }

                override fun onLongPress(e: MotionEvent) {
                    val child = recyclerView.findChildViewUnder(e.x, e.y)
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(recyclerView.getChildAdapterPosition(child))
                    }
                }
            })
        }

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            val child = rv.findChildViewUnder(e.x, e.y)
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(rv.getChildAdapterPosition(child))
            }
            // Never intercepts, so the RecyclerView still scrolls and its children still get every
            // event; the listener only observes.
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }
}
