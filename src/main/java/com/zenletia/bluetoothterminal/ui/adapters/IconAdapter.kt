/*
 * Shows a list of drawable resource ids, each drawn in an item_icon card, and gives the card whose
 * id equals iconSelected a fixed translucent background while every other card stays transparent.
 * Selection is kept only in iconSelected, and assigning it redraws all rows.
 */
package com.zenletia.bluetoothterminal.ui.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenletia.bluetoothterminal.R

class IconAdapter : BaseRecyclerViewAdapter<Int, IconAdapter.ViewHolder>() {
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var cardView: CardView = itemView.findViewById(R.id.cardView)
        var ivCheck: ImageView = itemView.findViewById(R.id.ivCheck)
    }

    /**
     * Starts at -1, so a card is highlighted only once a value that occurs in the list is
     * assigned.
     */
    @DrawableRes var iconSelected : Int = -1
    set(value) {
        field = value
        // A full refresh is needed because the old selection's card must be reset to transparent
        // as well as the new one highlighted.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.item_icon, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Uses the position argument directly; a null list or null element throws at the !!.
        val item = recyclerObjects?.get(position)
        holder.ivCheck.setImageDrawable(
            ContextCompat.getDrawable(
                holder.itemView.context,
                item!!
            )
        )

        // Matches by id value, so if the list holds the same id twice, both cards are highlighted.
        if (iconSelected == item)
            holder.cardView.setCardBackgroundColor(Color.parseColor("#45000000"))
        else
            holder.cardView.setCardBackgroundColor(Color.TRANSPARENT)
    }
}
