/*
 * Feeds a list of RecordEntry values into a RecyclerView, one card per entry, showing start, end
 * and optional duration.
 */
package de.pelvera.geotracker

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import de.pelvera.geotracker.activities.RecordEntry

class RecordsAdapter : RecyclerView.Adapter<TextItemViewHolder>() {
    /**
     * Assigning a new list is the only way to change rows, and it redraws every row rather than
     * animating individual changes.
     */
    var data = listOf<RecordEntry>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextItemViewHolder {
        val cardView = LayoutInflater.from(parent.context)
            .inflate(R.layout.text_item_view, parent, false) as CardView
        return TextItemViewHolder(cardView)
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: TextItemViewHolder, position: Int) {
        val item = data[position]
        holder.textFrom.text = "Start: ${item.from}"
        holder.textTo.text = "End: ${item.to}"
        // A duration of -1 means there is nothing to show. The text is cleared because recycled
        // holders would otherwise keep a previous row's duration.
        if (item.duration != -1) {
            holder.textTotal.text = "Duration: ${item.duration}"
        } else {
            holder.textTotal.text = ""
        }
    }
}
