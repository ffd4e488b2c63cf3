/*
 * Lists Bluetooth devices by name and address from item_bluetooth_device and tints the row whose
 * address matches the current device with colorBluetoothDeviceSelected. Click handling and the
 * item list come from BaseRecyclerViewAdapter.
 */
package com.zenletia.bluetoothterminal.ui.adapters

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenletia.bluetoothterminal.R

class BluetoothAdapter(
    currentBluetoothDevice: BluetoothDevice?
): BaseRecyclerViewAdapter<BluetoothDevice, BluetoothAdapter.ViewHolderBluetooth>() {

    private var currentBluetoothDevice : BluetoothDevice? = currentBluetoothDevice

    fun setCurrentBluetoothDevice(currentBluetoothDevice: BluetoothDevice?) {
        // Does not notify, so the highlight moves only when rows are rebound, e.g. after
        // setNormalObjects or notifyDataSetChanged.
        this.currentBluetoothDevice = currentBluetoothDevice
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBluetooth {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bluetooth_device, parent, false)
        return ViewHolderBluetooth(view)
    }

    override fun onBindViewHolder(holder: ViewHolderBluetooth, position: Int) {
        super.onBindViewHolder(holder, position)

        // recyclerObjects is nullable in the base, so the device and its fields are read through
        // safe calls.
        val device: BluetoothDevice? = recyclerObjects?.get(position)
        holder.let {
            it.tvName.text = device?.name
            it.tvAddress.text = device?.address

            // highlight the currently selected device; a recycled row drops its old highlight first
            holder.itemView.background = null
            currentBluetoothDevice?.let { bluetooth ->
                if(bluetooth.address == device?.address) {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(it.itemView.context, R.color.colorBluetoothDeviceSelected))
                }
            }
        }
    }

    class ViewHolderBluetooth(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder and reused as rows recycle.
         */
        val tvName: TextView = itemView.findViewById(R.id.tv_bluetooth_name)
        val tvAddress: TextView = itemView.findViewById(R.id.tv_bluetooth_address)
    }
}
