/*
 * Caches the three text views of one inflated record card, so binding a row does not repeat the
 * view lookups.
 */
package de.pelvera.geotracker

import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class TextItemViewHolder(cardView: CardView) : RecyclerView.ViewHolder(cardView) {
    val textFrom: TextView = itemView.findViewById(R.id.recyclerText_from)
    val textTo: TextView = itemView.findViewById(R.id.recyclerText_to)
    val textTotal: TextView = itemView.findViewById(R.id.recyclerText_total)
}
