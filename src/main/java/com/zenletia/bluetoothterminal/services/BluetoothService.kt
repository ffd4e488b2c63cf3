/*
 * Bound Android service whose binder returns the service instance itself, so a client can call
 * onServiceConnected with a BluetoothImpl callback, which is handed to startBluetooth from
 * BluetoothManagerService. Starting the service only logs and returns START_NOT_STICKY. Destroying
 * it runs the superclass cleanup first and then calls disconnect.
 */
package com.zenletia.bluetoothterminal.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import timber.log.Timber

class BluetoothService: BluetoothManagerService() {

    private val bluetoothBinder = BluetoothBinder()

    override fun onCreate() {
        super.onCreate()
        Timber.tag(TAG).d("onCreate()")
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Timber.tag(TAG).d("onStartCommand()")
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        Timber.tag(TAG).d("onBind()")
        return bluetoothBinder
    }

    override fun onUnbind(intent: Intent): Boolean {
        Timber.tag(TAG).d("onUnbind()")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        disconnect()
        Timber.tag(TAG).d("onDestroy()")
    }

    fun onServiceConnected(bluetoothCallback: BluetoothImpl) {
        startBluetooth(bluetoothCallback)
    }

    /**
     * Class used for the client Binder.
     */
    inner class BluetoothBinder : Binder() {
        val service : BluetoothService get() = this@BluetoothService
    }

    companion object {
        private const val TAG = "BluetoothService"
    }
}
