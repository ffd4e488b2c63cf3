package com.zenletia.bluetoothterminal.services

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import timber.log.Timber
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Keeps one RFCOMM (SPP) link to a device and reports connect, read and disconnect to the callback
 * given to startBluetooth, always on the main thread. onBind is left to the subclass.
 */
abstract class BluetoothManagerService : Service() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var callback: BluetoothImpl? = null

    @Volatile
    private var socket: BluetoothSocket? = null

    fun startBluetooth(callback: BluetoothImpl) {
        this.callback = callback
    }

    /**
     * Connects off the main thread, then keeps reading on that thread until the link ends.
     */
    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) {
        thread(isDaemon = true) {
            val connected = try {
                device.createRfcommSocketToServiceRecord(SPP_UUID).apply { connect() }
            } catch (e: IOException) {
                Timber.tag(TAG).e(e, "connect()")
                mainHandler.post { callback?.onConnectBluetoothFailed(device, e) }
                return@thread
            }
            socket = connected
            mainHandler.post { callback?.onConnectBluetooth(device) }
            read(connected, device)
        }
    }

    private fun read(link: BluetoothSocket, device: BluetoothDevice) {
        val buffer = ByteArray(1024)
        try {
            while (true) {
                val count = link.inputStream.read(buffer)
                if (count < 0) break
                val text = String(buffer, 0, count)
                mainHandler.post { callback?.onReadMessage(device, text) }
            }
        } catch (e: IOException) {
            Timber.tag(TAG).d("read() ended [e=${e.message}]")
        }
        // Only a link that dropped by itself is reported here; disconnect() reports its own.
        if (clear(link)) mainHandler.post { callback?.onDisconnectBluetooth(device) }
    }

    fun write(text: String) {
        try {
            socket?.outputStream?.write(text.toByteArray())
        } catch (e: IOException) {
            Timber.tag(TAG).e(e, "write()")
        }
    }

    fun disconnect() {
        val link = socket ?: return
        if (clear(link)) mainHandler.post { callback?.onDisconnectBluetooth(link.remoteDevice) }
    }

    @Synchronized
    private fun clear(link: BluetoothSocket): Boolean {
        if (socket !== link) return false
        socket = null
        try {
            link.close()
        } catch (e: IOException) {
            Timber.tag(TAG).e(e, "close()")
        }
        return true
    }

    companion object {
        private const val TAG = "BluetoothManagerService"
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
