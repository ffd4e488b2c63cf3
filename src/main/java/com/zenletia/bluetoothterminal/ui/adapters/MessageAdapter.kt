/*
 * Renders a chat-style list of Message records in item_message rows, each either a Bluetooth
 * status line naming a device or a text bubble. onBindViewHolder reads the item at the holder's
 * adapter position and compares its verbose date with that of the next item to decide whether to
 * show a date header. It then switches container visibility by origin and fills in the time. The
 * bubble branches load the avatar through the context captured in onCreateViewHolder.
 */
package com.zenletia.bluetoothterminal.ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenletia.bluetoothterminal.R
import com.zenletia.bluetoothterminal.instrumentation.DateTimeUtils
import com.zenletia.bluetoothterminal.models.Message

class MessageAdapter : BaseRecyclerViewAdapter<Message, MessageAdapter.ViewHolder>() {
    /**
     * Overwritten on every onCreateViewHolder; both bubble branches dereference it with !!.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.item_message, parent, false))
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Taken from adapterPosition and handled as nullable below, so a missing item leaves text
        // and time built from nulls rather than throwing here.
        val item = recyclerObjects?.get(holder.adapterPosition)

        //message layout params
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        //date group
        val dateGroup = DateTimeUtils.toVerboseDate(item?.time)
        // Compares with the item after this one. For example, if items 0 and 1 are both on the
        // same verbose date, row 0 hides its header. Row 1, the last, has no next item, so
        // previousDate is null and its header shows. A null list throws at the !!.
        val previousDate =
            if (holder.adapterPosition + 1 < recyclerObjects!!.size) DateTimeUtils.toVerboseDate(
                recyclerObjects?.get(holder.adapterPosition + 1)?.time
            )
            else null

        holder.tvDateGroup.text = dateGroup
        if (dateGroup != previousDate)
            holder.tvDateGroup.visibility = VISIBLE
        else
            holder.tvDateGroup.visibility = GONE

        // The three origins each set every container's visibility. Any other origin leaves the
        // views as the recycled holder last had them.
        when (item?.origin) {
            Message.ORIGIN_BLUETOOTH_STATUS -> {
                holder.containerBluetoothStatus.visibility = VISIBLE
                holder.vMessage.visibility = GONE

                holder.tvBluetoothDeviceName.text = item?.text
            }
            // A received message lays the bubble out on the left at START. The user's own mirrors it
            // on the right at END.
            Message.ORIGIN_ARDUINO -> {
                // it is the left bubble, so ivIcon and tvText are looked up inside it and the
                // right bubble's views with the same ids are left untouched.
                holder.vMessageLeft.let {
                    holder.containerBluetoothStatus.visibility = GONE
                    holder.vMessage.visibility = VISIBLE
                    holder.vMessageLeft.visibility = VISIBLE
                    holder.vMessageRight.visibility = GONE

                    (it.findViewById<View>(R.id.ivIcon) as? ImageView)?.let { ivIcon ->
                        ivIcon.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_person_avatar))
                    }

                    // params is created fresh on each bind, so the gravity set here and in the
                    // other bubble branch never carries over between rows through a shared object.
                    params.gravity = Gravity.START
                    holder.vMessage.layoutParams = params

                    (it.findViewById<View>(R.id.tvText) as? TextView)?.let { tvText ->
                        tvText.text = item?.text
                    }
                }
            }
            Message.ORIGIN_USER -> {
                holder.vMessageRight.let {
                    holder.containerBluetoothStatus.visibility = GONE
                    holder.vMessage.visibility = VISIBLE
                    holder.vMessageLeft.visibility = GONE
                    holder.vMessageRight.visibility = VISIBLE

                    (it.findViewById<View>(R.id.ivIcon) as? ImageView)?.let { ivIcon ->
                        ivIcon.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_person_avatar))
                    }

                    params.gravity = Gravity.END
                    holder.vMessage.layoutParams = params

                    (it.findViewById<View>(R.id.tvText) as? TextView)?.let { tvText ->
                        tvText.text = item?.text
                    }
                }
            }
        }

        // Set for every origin, including status rows and origins no branch handles.
        holder.tvTime.text = DateTimeUtils.toVerboseHourMinute(item?.time)
    }

    /**
     * Views are looked up once per inflation and reused each time the holder is rebound.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDateGroup = itemView.findViewById<TextView>(R.id.tvDateGroup)
        var tvTime = itemView.findViewById<TextView>(R.id.tvTime)

        var vMessageLeft = itemView.findViewById<View>(R.id.vMessageLeft)
        var vMessageRight = itemView.findViewById<View>(R.id.vMessageRight)
        var vMessage = itemView.findViewById<View>(R.id.vMessage)

        var containerBluetoothStatus = itemView.findViewById<View>(R.id.containerBluetoothStatus)
        var tvBluetoothDeviceName = itemView.findViewById<TextView>(R.id.tvBluetoothDeviceName)
    }
}
