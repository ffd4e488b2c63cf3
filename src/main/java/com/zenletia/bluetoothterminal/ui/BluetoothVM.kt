/*
 * Holds the device list and discovery state for the UI. A receiver registered on the application
 * context merges each discovered device into the list by address and sets the discovery flag on
 * start and finish broadcasts. updateBluetoothDevices instead replaces the list with bonded
 * devices sorted by name. tryToConnect publishes a device for observers to act on, and
 * clearDeviceToConnect resets it to null. The receiver lives as long as the view model and is
 * unregistered in onCleared.
 */
package com.zenletia.bluetoothterminal.ui

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenletia.bluetoothterminal.instrumentation.BluetoothHelper
import timber.log.Timber

class BluetoothVM(application: Application): AndroidViewModel(application) {

    /**
     * Writable from outside, unlike the other LiveData fields, which are exposed only as read-only
     * views.
     */
    val currentBluetooth = MutableLiveData<BluetoothDevice>()

    /** bluetooth devices **/
    private val _bluetoothDevices = MutableLiveData<List<BluetoothDevice>>()
    val bluetoothDevices: LiveData<List<BluetoothDevice>> get() = _bluetoothDevices

    /** bluetooth status **/
    private val _isBluetoothDiscovering = MutableLiveData<Boolean>()
    val isBluetoothDiscovering: LiveData<Boolean> get() = _isBluetoothDiscovering

    /** bluetooth to connect **/
    private val _bluetoothToConnect = MutableLiveData<BluetoothDevice>()
    val bluetoothToConnect: LiveData<BluetoothDevice> get() = _bluetoothToConnect

    // The BroadcastReceiver that listens for discovered devices and
    // tracks whether discovery is running
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND == action) {
                Timber.d("BluetoothDevice.ACTION_FOUND")
                // Get the BluetoothDevice object from the Intent
                val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                device?.let {
                    Timber.d("device found= ${device.name}, ${device.address}")
                    // Copies the current list, or starts empty, so a new list instance is posted;
                    // e.g. list [A] plus a found B gives [A, B], while a second broadcast for A's
                    // address leaves the LiveData untouched.
                    val currentDevices = _bluetoothDevices.value?.toMutableList() ?: mutableListOf()
                    val foundDevice = currentDevices.find { it.address == device.address }
                    if (foundDevice == null) {
                        currentDevices.add(device)
                        _bluetoothDevices.value = currentDevices
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED == action) {
                Timber.d("BluetoothDevice.ACTION_DISCOVERY_STARTED")
                _isBluetoothDiscovering.value = true
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                Timber.d("BluetoothDevice.ACTION_DISCOVERY_FINISHED")
                _isBluetoothDiscovering.value = false
            }
        }
    }

    init{
        // Register for broadcasts when a device is discovered
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to the receiver,
        // and this registration must be matched by the unregister in onCleared.
        ContextCompat.registerReceiver(getApplication(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    // Unregister the discovery receiver.
    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(mReceiver)
    }

    fun updateBluetoothDevices() {
        Timber.d("updateBluetoothDevices()")
        // Overwrites any devices found by discovery that are already in the list with the paired
        // set.
        _bluetoothDevices.value = getPairedDevices()
    }

    fun tryToConnect(bluetoothDevice: BluetoothDevice) {
        Timber.d("tryToConnect() bluetoothDevice=$bluetoothDevice")
        _bluetoothToConnect.value = bluetoothDevice
    }

    // Return paired Bluetooth devices sorted by name
    @SuppressLint("MissingPermission")
    private fun getPairedDevices(): List<BluetoothDevice> {
        Timber.d("getPairedDevices()")

        val context = getApplication<Application>().baseContext
        if (BluetoothHelper.hasBluetooth(context)) {
            val adapter = BluetoothHelper.getAdapter(context)!!
            // getAdapter is forced non-null once hasBluetooth passes, and sortedBy places a device
            // with a null name first.
            return adapter.bondedDevices.toList().sortedBy { it.name }
        }
        // When hasBluetooth is false, the list becomes empty.
        return emptyList()
    }

    fun clearDeviceToConnect() {
        // Nulls the pending device so observers see no request outstanding.
        _bluetoothToConnect.value = null
    }
}
