/*
 * Tests the device picker dialog opened from the toolbar's Bluetooth action. The init block makes
 * Bluetooth ready and registers three bonded devices. Discovery events are sent as broadcasts
 * through the application. Connecting is steered through the socket that Robolectric keeps for
 * each device, which the test can hold with blockConnect and release with unblockConnect.
 */
package com.zenletia.bluetoothterminal

import android.app.Dialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED
import android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zenletia.bluetoothterminal.services.BluetoothManagerService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The device picker lists and discovers devices; picking one connects, switches or keeps the link. */
@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private val activity = TestApp.launch()
    private val a = TestApp.device("00:00:00:00:00:01", "Alpha")
    private val b = TestApp.device("00:00:00:00:00:02", "Beta")

    init {
        TestApp.bluetoothReady()
        // Registered as Zeta, Beta, Alpha; the picker is expected to show them as Alpha, Beta,
        // Zeta.
        shadowOf(TestApp.adapter()).setBondedDevices(setOf(TestApp.device("00:00:00:00:00:03", "Zeta"), b, a))
    }

    private fun picker(): Dialog {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_bluetooth))
        TestApp.idle()
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    /**
     * Reads the laid-out child views in screen order, not the adapter's items.
     */
    private fun Dialog.rows() = findViewById<RecyclerView>(R.id.rvBluetoothDevices).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun Dialog.names() = rows().map { it.findViewById<TextView>(R.id.tv_bluetooth_name).text.toString() }

    /**
     * Discovery start and finish broadcasts carry no device, so EXTRA_DEVICE is left null for
     * them.
     */
    private fun send(action: String, device: BluetoothDevice? = null) {
        TestApp.app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        TestApp.idle()
    }

    private fun pick(dialog: Dialog, name: String) {
        // Finds the row by its shown name; the dialog must close after a pick.
        dialog.rows()[dialog.names().indexOf(name)].performClick()
        TestApp.idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun pickerListsDiscoversAndCancels() {
        val dialog = picker()
        assertEquals(listOf("Alpha", "Beta", "Zeta"), dialog.names())
        assertTrue(TestApp.adapter().isDiscovering)

        val found = TestApp.device("00:00:00:00:00:04", "Found")
        send(BluetoothDevice.ACTION_FOUND, found)
        // The same device found twice is listed once, after the bonded ones.
        send(BluetoothDevice.ACTION_FOUND, found)
        assertEquals(listOf("Alpha", "Beta", "Zeta", "Found"), dialog.names())

        // The progress bar is the first child of the list's parent. It is VISIBLE while discovery
        // runs and INVISIBLE afterwards, which keeps its space.
        val progress = (dialog.findViewById<RecyclerView>(R.id.rvBluetoothDevices).parent as ViewGroup)
            .getChildAt(0) as ProgressBar
        send(ACTION_DISCOVERY_STARTED)
        assertEquals(View.VISIBLE, progress.visibility)
        send(ACTION_DISCOVERY_FINISHED)
        assertEquals(View.INVISIBLE, progress.visibility)

        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Cancel closes the picker and stops discovery.
        TestApp.idle()
        assertFalse(dialog.isShowing)
        assertFalse(TestApp.adapter().isDiscovering)
    }

    @Test
    fun pickingDeviceConnects() {
        // Takes Alpha's socket before the app does; Robolectric gives each device one socket, so
        // blockConnect holds the app's connect until unblockConnect.
        val socket = a.createRfcommSocketToServiceRecord(BluetoothManagerService.SPP_UUID)
        shadowOf(socket).blockConnect()
        pick(picker(), "Alpha")
        assertFalse(TestApp.adapter().isDiscovering)
        // While the connect is held, a progress dialog names the device; it closes once the
        // connection is reported.
        val connecting = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(connecting.isShowing)
        assertEquals("Connecting to Alpha…", shadowOf(connecting).message)
        shadowOf(socket).unblockConnect()
        TestApp.waitFor { activity.bluetoothVM.currentBluetooth.value == a }
        assertEquals("Connected to Alpha", ShadowToast.getTextOfLatestToast())
        assertFalse(connecting.isShowing)
    }

    @Test
    fun samePickDoesNothingOtherSwitchesAndIsHighlighted() {
        val first = TestApp.connect(activity, a)
        // Clears ShadowBluetoothDevice's shared state before the picks below.
        ShadowBluetoothDevice.reset()
        val dialog = picker()
        // The row of the connected device is highlighted; selected() checks this through the row's
        // background colour.
        assertEquals(listOf(true, false, false), dialog.rows().map { selected(it) })
        val toasts = ShadowToast.shownToastCount()
        pick(dialog, "Alpha")
        // Picking the device that is already connected does nothing: after some time of running
        // the loop there is no new dialog, no toast, and the same live socket.
        repeat(20) { Thread.sleep(5); TestApp.idle() }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertSame(first, TestApp.socket())
        assertTrue(first.isConnected)

        // Picking another device drops the old link, with a Disconnect toast and the old socket
        // closed, and connects the new one on a new socket.
        pick(picker(), "Beta")
        TestApp.waitFor { activity.bluetoothVM.currentBluetooth.value == b }
        assertTrue(ShadowToast.showedToast("Disconnect"))
        assertEquals("Connected to Beta", ShadowToast.getTextOfLatestToast())
        assertFalse(first.isConnected)
        assertNotSame(first, TestApp.socket())
        // The highlight moves to the new device.
        assertEquals(listOf(false, true, false), picker().rows().map { selected(it) })
    }

    /**
     * A row counts as selected only if its background is a plain colour equal to the selected
     * colour resource.
     */
    private fun selected(row: View) = (row.background as? ColorDrawable)?.color ==
        activity.getColor(R.color.colorBluetoothDeviceSelected)
}
