/*
 * Base activity for the app's screens. It starts and binds BluetoothService in onCreate, publishes
 * the bound instance through bluetoothService, and calls the subclass hook
 * onBluetoothServiceConnected on the UI thread. It also runs the runtime-permission and
 * Bluetooth-enable flows. A caller passes a Boolean callback to checkNeededPermissions or
 * checkEnabledBluetooth, and that callback is stored in a field. Result launchers and dialogs
 * later invoke it and reset it to a no-op. Android 12 (S) and later check scan and connect
 * permissions, while older versions check fine location.
 */
package com.zenletia.bluetoothterminal

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.zenletia.bluetoothterminal.instrumentation.BluetoothHelper
import com.zenletia.bluetoothterminal.instrumentation.hasBluetoothPermission
import com.zenletia.bluetoothterminal.instrumentation.hasLocationPermission
import com.zenletia.bluetoothterminal.services.BluetoothService
import timber.log.Timber

open class BaseActivity : AppCompatActivity() {
    /**
     * Kept so that the same intent is used for both startService and bindService.
     */
    private var serviceIntent: Intent? = null
    protected var toolbar: Toolbar? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroy, and it guards
     * the stopSelf call in onDestroy.
     */
    var mBound = false
    var bluetoothService: BluetoothService? = null

    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The binder is assumed to be BluetoothService.BluetoothBinder, and any other binder
            // type throws ClassCastException here.
            val binder = service as BluetoothService.BluetoothBinder
            bluetoothService = binder.service
            mBound = true
            runOnUiThread { onBluetoothServiceConnected() }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Only the flag is cleared, so bluetoothService still holds the last instance after a
            // disconnect.
            mBound = false
        }
    }

    protected open fun onBluetoothServiceConnected() {}

    protected fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        serviceIntent = Intent(this, BluetoothService::class.java)

        // The service is started as well as bound, so it outlives the binding, and onDestroy has
        // to stop it explicitly with stopSelf.
        startService(serviceIntent)
        if (bluetoothService == null) {
            bindService(serviceIntent!!, mConnection, BIND_AUTO_CREATE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // mBound is true only once onServiceConnected has run, so stopSelf is reached only when
        // bluetoothService was assigned. A configuration change keeps the service and its link for
        // the recreated activity.
        unbindService(mConnection)
        if (mBound) {
            if (!isChangingConfigurations) bluetoothService!!.stopSelf()
            mBound = false
        }
    }

    /**
     * The result maps each requested permission to whether it was granted. An empty map counts as
     * success because all is true when there are no entries.
     */
    protected val requestConnectBluetooth = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        Timber.d("requestEnableBluetooth [permissions=$it]")
        it.entries.forEach {
            Timber.d(" entries=[${it.key}:${it.value}]")
        }
        if (it.entries.all { it.value }) {
            callPendingCallback(true)
        } else {
            // Only BLUETOOTH_CONNECT decides the branch: if the system still allows a rationale,
            // the explanation dialog is shown; otherwise the user is sent to app settings.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this@BaseActivity, Manifest.permission.BLUETOOTH_CONNECT)) {
                showDialogBluetoothRationale()
            } else {
                showDialogEnableInSettings()
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons always decides the outcome: Enable
     * relaunches the same request and loops back into requestConnectBluetooth, and Cancel reports
     * false.
     */
    protected fun showDialogBluetoothRationale() {
        Timber.i("showDialogRationale()")
        AlertDialog.Builder(this)
            .setTitle(R.string.bluetooth_permissions_title)
            .setMessage(R.string.bluetooth_permissions_desc_rationale)
            .setCancelable(false)
            .setPositiveButton(R.string.enable) { dialog: DialogInterface, which: Int ->
                requestConnectBluetooth.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
            }
            .setNegativeButton(R.string.cancel) { dialog: DialogInterface, which: Int -> callPendingCallback(false) }
            .show()
    }

    /**
     * The settings screen's result code is ignored; the real permission state is checked again on
     * return, for the permission set of the running API level.
     */
    private val requestEnablePermissionsManually = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        Timber.d("requestEnablePermissionsManually [it=$it]")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callPendingCallback(hasBluetoothPermission())
        } else {
            callPendingCallback(hasLocationPermission())
        }
    }

    private fun showDialogEnableInSettings() {
        Timber.i("showDialogEnableInSettings()")
        AlertDialog.Builder(this)
            .setTitle(R.string.bluetooth_permissions_title)
            .setMessage(R.string.bluetooth_permissions_desc_manually)
            .setCancelable(false)
            .setPositiveButton(R.string.open_settings) { dialog: DialogInterface, which: Int ->
                requestEnablePermissionsManually.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.zenletia.bluetoothterminal")))
            }
            .setNegativeButton(R.string.cancel) { dialog: DialogInterface, which: Int -> callPendingCallback(false) }
            .show()
    }

    /**
     * This is kept apart from callbackPermissions, so an enable request and a permission request
     * can be pending at the same time without overwriting each other.
     */
    private var callbackEnableBluetooth: (Boolean) -> Unit = {}

    private val requestEnableBluetooth = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        Timber.d("requestEnableBluetooth [result=$it]")
        // Only RESULT_OK counts as success, so a cancel or any other code reports false before the
        // callback is reset.
        callbackEnableBluetooth(it.resultCode == Activity.RESULT_OK)
        callbackEnableBluetooth = {}
    }

    fun checkEnabledBluetooth(callback: (isSucceeded: Boolean) -> Unit) {
        // If Bluetooth is already on, the callback runs at once and nothing is launched.
        if (BluetoothHelper.bluetoothIsEnabled(this)) {
            callback(true)
        } else {
            callbackEnableBluetooth = callback
            try {
                requestEnableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } catch (e: SecurityException) {
                Timber.tag(this::class.java.simpleName).e(e)
            }
        }
    }

    /**
     * Every permission-flow outcome ends here, so invoking the callback and then resetting it
     * keeps a finished request from firing again.
     */
    private fun callPendingCallback(isSuccess: Boolean) {
        Timber.d("callPendingCallback() [isSuccess=$isSuccess]")
        callbackPermissions(isSuccess)
        callbackPermissions = {}
    }

    private var callbackPermissions: (isSucceeded: Boolean) -> Unit = {}

    /**
     * The callback is stored first because every branch below ends in callPendingCallback, either
     * right away or from a later launcher or dialog. For example, on API 31 with permissions
     * already granted, the callback receives true synchronously.
     */
    fun checkNeededPermissions(callback: (isSucceeded: Boolean) -> Unit) {
        Timber.d("attemptToOpenSelectBluetoothDialog()")
        callbackPermissions = callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (hasBluetoothPermission()) {
                callPendingCallback(true)
            } else {
                // The rationale dialog comes first when the system asks for it; otherwise the
                // system prompt is launched directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                    showDialogBluetoothRationale()
                } else {
                    requestConnectBluetooth.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
                }
            }
        } else {
            if (hasLocationPermission()) {
                callPendingCallback(true)
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showDialogLocationRationale()
                } else {
                    requestPermissionLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
        }
    }

    /**
     * If location is denied, the rationale dialog is shown again while the system allows it; after
     * that, the user is sent to the app's settings page.
     */
    private val requestPermissionLocation = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        Timber.d("requestPermissionLocation [hasPermission=$it]")
        if (it) {
            callPendingCallback(true)
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                showDialogLocationRationale()
            } else {
                showDialogEnableLocationInSettings()
            }
        }
    }

    /**
     * Enable relaunches the location request, whose result goes back through
     * requestPermissionLocation.
     */
    private fun showDialogLocationRationale() {
        Timber.i("showDialogLocationRationale()")
        AlertDialog.Builder(this)
            .setTitle(R.string.location_permission_title)
            .setMessage(R.string.location_permission_desc_rationale)
            .setCancelable(false)
            .setPositiveButton(R.string.enable) { dialog: DialogInterface, which: Int -> requestPermissionLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
            .setNegativeButton(R.string.cancel) { dialog: DialogInterface, which: Int -> callPendingCallback(false) }
            .show()
    }

    /**
     * This shares requestEnablePermissionsManually with the Bluetooth flow, which on return checks
     * location again on versions below S.
     */
    private fun showDialogEnableLocationInSettings() {
        Timber.i("showDialogEnableLocationInSettings()")
        AlertDialog.Builder(this)
            .setTitle(R.string.location_permission_title)
            .setMessage(R.string.location_permission_desc_manually)
            .setCancelable(false)
            .setPositiveButton(R.string.open_settings) { dialog: DialogInterface, which: Int ->
                requestEnablePermissionsManually.launch(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:com.zenletia.bluetoothterminal")
                ))
            }
            .setNegativeButton(R.string.cancel) { dialog: DialogInterface, which: Int -> callPendingCallback(false) }
            .show()
    }

    protected fun shareApp() {
        // The store page link is built from the runtime packageName and offered through a share
        // chooser.
        val playMarketLink = "https://play.google.com/store/apps/details?id=" + packageName
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, playMarketLink)

        startActivity(Intent.createChooser(intent, getString(R.string.share_app_via)))
    }

    protected fun rateApp() {
        // Opens the app's store details page through the market scheme.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
        startActivity(intent)
    }

    protected fun copyText(text: String): Boolean {
        // The safe cast returns null if the service is missing or has another type; in that case
        // no clip is set and false is returned.
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager

        val clip = ClipData.newPlainText("", text)
        clipboardManager?.setPrimaryClip(clip)

        //TODO hack, we assume any clipboard manager can always set a primary clip
        return clipboardManager != null
    }
}
