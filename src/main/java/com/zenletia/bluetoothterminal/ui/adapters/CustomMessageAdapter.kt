/*
 * Binds CustomMessage records into cards that show a name, an icon drawable and a background
 * color, inflated through view binding. onCreateViewHolder builds each holder from
 * item_custom_message, and onBindViewHolder takes the item from the inherited recyclerObjects list
 * and hands it to ViewHolder.render.
 */
package com.zenletia.bluetoothterminal.ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenletia.bluetoothterminal.databinding.ItemCustomMessageBinding
import com.zenletia.bluetoothterminal.models.CustomMessage

class CustomMessageAdapter :
    BaseRecyclerViewAdapter<CustomMessage, CustomMessageAdapter.ViewHolder>() {
    /**
     * Reassigned from the parent each time a holder is created and null until then; render loads
     * its drawable from the row's own context instead.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomMessageAdapter.ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemCustomMessageBinding.inflate(inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Reads the item at adapterPosition rather than the position argument; a null list or null
        // element throws at the !!.
        holder.render(recyclerObjects?.get(holder.adapterPosition)!!)
    }

    class ViewHolder(private val bind: ItemCustomMessageBinding) :
        RecyclerView.ViewHolder(bind.root) {
        @SuppressLint("SetTextI18n")
        fun render(customMessage: CustomMessage) {
            bind.tvName.text = customMessage.name
            // icon is used as a drawable resource id and color as a color int passed straight to
            // the card; either being null throws, and a null icon throws after the name is already
            // set.
            bind.ivIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    bind.root.context,
                    customMessage.icon!!
                )
            )

            bind.cvBack.setCardBackgroundColor(customMessage.color!!)
        }
    }
}
