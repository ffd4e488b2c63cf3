/*
 * Shows a non-cancelable dialog that lists Bluetooth devices from BluetoothVM and lets the user
 * pick one to connect to. The dialog and its data binding are built once, at construction. Each
 * show starts discovery and subscribes the list adapter to the view model's current-device and
 * device-list LiveData. Each dismiss cancels discovery and unsubscribes, so updates reach the
 * adapter only while the dialog is visible. showDialog wires the adapter, device selection and the
 * Search button, and context must be a MainActivity for the permission and Bluetooth-enabled
 * checks.
 */
package com.zenletia.bluetoothterminal.ui.dialog

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.zenletia.bluetoothterminal.MainActivity
import com.zenletia.bluetoothterminal.R
import com.zenletia.bluetoothterminal.databinding.DialogSelectBluetoothDeviceBinding
import com.zenletia.bluetoothterminal.instrumentation.BluetoothHelper
import com.zenletia.bluetoothterminal.instrumentation.showShortToast
import com.zenletia.bluetoothterminal.ui.BluetoothVM
import com.zenletia.bluetoothterminal.ui.adapters.BaseRecyclerViewAdapter
import com.zenletia.bluetoothterminal.ui.adapters.BluetoothAdapter

import timber.log.Timber

class BluetoothSelectDeviceDialog(
        val context: Activity,
        private val lifecycleOwner: LifecycleOwner,
        private val bluetoothVM: BluetoothVM
) {

    private val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter(null)

    private var bind: DialogSelectBluetoothDeviceBinding

    private val currentBluetoothObserver = Observer<BluetoothDevice> { device ->
        bluetoothAdapter.setCurrentBluetoothDevice(device)
    }

    /**
     * Replaces the whole adapter content on every emission rather than merging, so the list always
     * mirrors the latest device list; an empty list empties it.
     */
    private val bluetoothDevicesObserver = Observer<List<BluetoothDevice>> {
        bluetoothAdapter.clear()
        bluetoothAdapter.addNormalObjects(it)
    }

    private val dialogBluetoothDevices: AlertDialog

    private var buttonSearch: Button? = null

    init {
        bind = DialogSelectBluetoothDeviceBinding.inflate(context.layoutInflater)
        bind.bluetoothVM = bluetoothVM
        bind.lifecycleOwner = lifecycleOwner
        bind.executePendingBindings()
        // The Search button gets a null handler here and its own click listener in showDialog,
        // because AlertDialog dismisses the dialog after running its handler. With
        // setCancelable(false), Back does not close the dialog; Cancel or choosing a device does.
        dialogBluetoothDevices = AlertDialog.Builder(context)
                .setView(bind.root)
                .setNeutralButton(
                        R.string.search_devices,
                        null
                )
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        dialogBluetoothDevices.setOnShowListener {
            Timber.d("setOnShowListener()")
            BluetoothHelper.startDiscovery(context)

            bluetoothVM.currentBluetooth.observe(lifecycleOwner, currentBluetoothObserver)
            bluetoothVM.bluetoothDevices.observe(lifecycleOwner, bluetoothDevicesObserver)
        }
        dialogBluetoothDevices.setOnDismissListener {
            Timber.d("setOnDismissListener()")
            BluetoothHelper.cancelDiscovery(context)

            bluetoothVM.currentBluetooth.removeObserver(currentBluetoothObserver)
            bluetoothVM.bluetoothDevices.removeObserver(bluetoothDevicesObserver)
        }
    }

    public fun showDialog() {
        dialogBluetoothDevices.show()
        // getButton returns the neutral button only after show() has created the dialog's views,
        // so this must follow the show call.
        buttonSearch = dialogBluetoothDevices.getButton(AlertDialog.BUTTON_NEUTRAL)
        bind.rvBluetoothDevices.setHasFixedSize(false)
        bind.rvBluetoothDevices.adapter = bluetoothAdapter
        bluetoothAdapter.listener = object : BaseRecyclerViewAdapter.RecyclerListener<BluetoothDevice> {
            // A connection is tried only if Bluetooth is enabled. The dialog is dismissed first,
            // which cancels discovery through the dismiss listener before tryToConnect runs.
            override fun onObjectSelectListener(position: Int, item: BluetoothDevice) {
                Timber.d("bluetoothAdapter.setListener")
                (context as MainActivity).checkEnabledBluetooth { bluetoothEnabled ->
                    if (bluetoothEnabled) {
                        dialogBluetoothDevices.dismiss()
                        bluetoothVM.tryToConnect(item)
                    } else {
                        context.showShortToast(context.getString(R.string.enable_the_bluetooth))
                    }
                }
            }
        }
        // Discovery was already started by the show listener; when Bluetooth hardware exists, it
        // is started again through the adapter.
        if (BluetoothHelper.hasBluetooth(context)) {
            BluetoothHelper.getAdapter(context)?.startDiscovery()
            buttonSearch?.isEnabled = true
        } else {
            buttonSearch?.isEnabled = false
            Toast.makeText(
                    context,
                    R.string.device_not_support_bluetooth,
                    Toast.LENGTH_SHORT
            ).show()
        }
        // This last assignment overrides the value set in the branch above, so the button's final
        // state depends only on whether Bluetooth is on.
        buttonSearch?.isEnabled = BluetoothHelper.bluetoothIsEnabled(context)
        buttonSearch?.setOnClickListener {
            searchDevices()
        }
        bind.executePendingBindings()
    }

    /**
     * Checks permissions first and then whether Bluetooth is enabled, and restarts discovery only
     * when both pass; each failure shows its own toast and leaves the list unchanged.
     */
    private fun searchDevices() {
        Timber.d("searchDevices()")
        (context as MainActivity).checkNeededPermissions { grantedPermission ->
            Timber.d("checkNeededPermissions=$grantedPermission")
            if (grantedPermission) {
                context.checkEnabledBluetooth { bluetoothEnabled ->
                    if (bluetoothEnabled) {
                        BluetoothHelper.startDiscovery(context)
                    } else {
                        Timber.w("Need enable bluetooth")
                        context.showShortToast(context.getString(R.string.enable_the_bluetooth))
                    }
                }
            } else {
                Timber.w("Need the permissions")
                context.showShortToast(context.getString(R.string.enable_the_permissions))
            }
        }
    }
}
