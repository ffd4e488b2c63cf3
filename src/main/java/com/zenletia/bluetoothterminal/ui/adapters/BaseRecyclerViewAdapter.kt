/*
 * Generic RecyclerView adapter base that keeps items in an ArrayList, wires click and long-click
 * listeners in onBindViewHolder, and offers add, replace and clear helpers that send matching
 * change notifications. Subclasses call super.onBindViewHolder and then read recyclerObjects
 * themselves for the row content.
 */
package com.zenletia.bluetoothterminal.ui.adapters

import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter<T, VHG:RecyclerView.ViewHolder>: RecyclerView.Adapter<VHG>() {

    open var listener: RecyclerListener<T>? = null
    open var longItemClickListener: RecyclerListener<T>? = null
    protected var recyclerObjects: ArrayList<T>? = ArrayList()
    protected var lastPosition = -1

    override fun getItemCount(): Int {
        return recyclerObjects?.size ?: 0
    }

    override fun onBindViewHolder(holder: VHG, position: Int) {
        val item = recyclerObjects!![position]

        holder.itemView.setOnClickListener {
            // adapterPosition is read at click time, so it reflects moves since binding, while
            // item is the one captured at bind time.
            listener?.onObjectSelectListener(holder.adapterPosition, item)
        }

        holder.itemView.setOnLongClickListener {
            if(longItemClickListener == null) {
                // Returning false leaves the long press unconsumed when no listener is set.
                return@setOnLongClickListener false
            }
            longItemClickListener?.onObjectSelectListener(holder.adapterPosition, item)
            return@setOnLongClickListener true
        }
    }

    override fun onViewDetachedFromWindow(holder: VHG) {
        super.onViewDetachedFromWindow(holder)
        holder.itemView.clearAnimation()
    }

    fun addNormalObject(item: T) {
        recyclerObjects!!.add(item)
        // itemCount-1 is the index just appended; with 3 items before the add, it notifies
        // position 3.
        notifyItemInserted(itemCount-1)
    }

    /***
     *
     * inserts the item at the top of the list
     *
     **/
    fun addNormalObjectLast(item: T) {
        recyclerObjects!!.add(0, item)
        notifyItemInserted(0)
    }

    fun addNormalObjects(items: List<T>) {
        for (item in items) {
            addNormalObject(item)
        }
    }

    fun setNormalObjects(items: List<T>) {
        recyclerObjects!!.clear()
        recyclerObjects!!.addAll(items)
        notifyDataSetChanged()
    }

    fun clear() {
        lastPosition = -1
        recyclerObjects!!.clear()
        notifyDataSetChanged()
    }

    interface RecyclerListener<T> {
        fun onObjectSelectListener(position: Int, item: T)
    }
}
