package com.zenletia.bluetoothterminal.instrumentation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Helper for bluetooth state and discovery control.
 */
object BluetoothHelper {

    /**
     * If bluetooth is available on the device.
     */
    fun hasBluetooth(context: Context) = getAdapter(context) != null

    /**
     * If bluetooth is available AND enabled on the device.
     */
    fun bluetoothIsEnabled(context: Context) = hasBluetooth(context) && getAdapter(context)?.isEnabled == true

    /**
     * Get [BluetoothAdapter], manager of the device's bluetooth controller.
     */
    fun getAdapter(context: Context): BluetoothAdapter? {
        // Resolves to null when the service is missing or the device has no adapter; every other
        // method here treats null as "no bluetooth".
        return (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    }

    /**
     * If the device is currently discovering nearby devices.
     */
    fun isDiscovering(context: Context) = getAdapter(context)?.isDiscovering ?: false

    /**
     * Start async discovery for nearby bluetooth devices.
     */
    @SuppressLint("MissingPermission")
    fun startDiscovery(context: Context) {
        // Discovery is only started when an adapter exists and is not already discovering, so a
        // running discovery is left as is.
        getAdapter(context).let {
            if(!isDiscovering(context) && it != null)
                it.startDiscovery()
        }
    }
    
    /**
     * Cancel device discovery.
     */
    @SuppressLint("MissingPermission")
    fun cancelDiscovery(context: Context) {
        // Does nothing when there is no adapter.
        getAdapter(context)?.cancelDiscovery()
    }
}
