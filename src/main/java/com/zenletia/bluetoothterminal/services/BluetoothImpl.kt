/*
 * Declares callbacks for a device's read messages, connection success or failure, and
 * disconnection, where the disconnected device may be null.
 */
package com.zenletia.bluetoothterminal.services

import android.bluetooth.BluetoothDevice

/**
 * Callbacks reported for one device.
 */
interface BluetoothImpl {
    fun onReadMessage(device: BluetoothDevice, message :String)
    fun onConnectBluetooth(device: BluetoothDevice)
    fun onConnectBluetoothFailed(device: BluetoothDevice, cause:Exception)
    fun onDisconnectBluetooth(device: BluetoothDevice?)
}
