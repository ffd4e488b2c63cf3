/*
 * Shows each Int color as a card background and puts a check icon on the card whose color equals
 * colorSelected.
 */
package com.zenletia.bluetoothterminal.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.zenletia.bluetoothterminal.R

class ColorAdapter(): BaseRecyclerViewAdapter<Int, ColorAdapter.ViewHolder>() {

    /**
     * Setting it rebinds every row through notifyDataSetChanged, so the old check disappears and
     * the new one shows.
     */
    var colorSelected: Int = -1
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(
            parent.context)
            .inflate(R.layout.item_color, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Matching is by value, so duplicate colors in the list all show the check.
        val color: Int = recyclerObjects?.get(position)!!
        holder.cardView.setCardBackgroundColor(color)
        // GONE is set explicitly in the other branch so a recycled row does not keep a previous
        // check.
        if(colorSelected == color) holder.ivCheck.visibility = View.VISIBLE
        else holder.ivCheck.visibility = View.GONE
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var cardView: CardView = itemView.findViewById(R.id.cardView)
        var ivCheck: ImageView = itemView.findViewById(R.id.ivCheck)
    }
}
