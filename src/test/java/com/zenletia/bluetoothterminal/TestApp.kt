package com.zenletia.bluetoothterminal

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.zenletia.bluetoothterminal.services.BluetoothManagerService
import com.zenletia.bluetoothterminal.services.BluetoothService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Plays Android's part for the tests: binds the real service, starts MainActivity, drives the looper. */
object TestApp {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var service: BluetoothService
    lateinit var controller: ActivityController<MainActivity>

    fun launch(): MainActivity {
        // the normal permissions, which Android grants at install
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BROADCAST_STICKY, Manifest.permission.VIBRATE, Manifest.permission.INTERNET)
        service = Robolectric.buildService(BluetoothService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothService::class.java), service.onBind(Intent()))
        // the launcher activity that the manifest names
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.component!!.className) as Class<MainActivity>
        controller = Robolectric.buildActivity(type, launcher).setup()
        val activity = controller.get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, while the link's thread works. */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /** Permissions granted and Bluetooth on. */
    fun bluetoothReady(enabled: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter()).setEnabled(enabled)
    }

    fun adapter() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    fun device(address: String, name: String): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    /** The device picked in the picker, connected through the service. */
    fun connect(activity: MainActivity, device: BluetoothDevice): BluetoothSocket {
        activity.bluetoothVM.tryToConnect(device)
        waitFor { activity.bluetoothVM.currentBluetooth.value == device }
        return socket()!!
    }

    fun socket() = BluetoothManagerService::class.java.getDeclaredField("socket")
        .apply { isAccessible = true }.get(service) as BluetoothSocket?

    /** What the app wrote to the device so far. */
    fun written(socket: BluetoothSocket): String {
        val sink = shadowOf(socket).outputStreamSink
        return String(ByteArray(sink.available()).also { sink.read(it) })
    }
}
