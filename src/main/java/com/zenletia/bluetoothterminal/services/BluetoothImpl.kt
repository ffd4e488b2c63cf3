package com.zenletia.bluetoothterminal.services

import android.bluetooth.BluetoothDevice

/**
 * Callbacks reported for one device.
 */
interface BluetoothImpl {
    fun onReadMessage(bluetoothDevice: BluetoothDevice, message :String)
    fun onConnectBluetooth(bluetoothDevice: BluetoothDevice)
    fun onConnectBluetoothFailed(bluetoothDevice: BluetoothDevice, cause:Exception)
    fun onDisconnectBluetooth(bluetoothDevice: BluetoothDevice?)
}
