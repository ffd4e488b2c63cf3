/*
 * Exercises one fake connection from end to end under Robolectric. MainActivity is launched as a
 * field for each test instance, and TestApp connects a device; the test then writes to and reads
 * from that device's socket through Robolectric's shadow. A disconnect is made by closing the
 * socket's fed input, which ends the reading thread.
 */
package com.zenletia.bluetoothterminal

import co.uk.rushorm.core.RushSearch
import com.zenletia.bluetoothterminal.models.Message
import com.zenletia.bluetoothterminal.services.BluetoothManagerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.widget.EditText
import android.view.View

/** Connect, send, receive and disconnect over the RFCOMM link. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val activity = TestApp.launch()
    private val device = TestApp.device("00:11:22:33:44:55", "HC-05")

    @Test
    fun connectSendReceiveDisconnect() {
        val socket = TestApp.connect(activity, device)
        assertEquals("Connected to HC-05", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.etTextMessage).setText("AT")
        activity.findViewById<View>(R.id.fabSend).performClick()
        // Sending adds \r\n to the typed text and then clears the field.
        assertEquals("AT\r\n", TestApp.written(socket))
        assertEquals("", activity.findViewById<EditText>(R.id.etTextMessage).text.toString())

        shadowOf(socket).inputStreamFeeder.apply { write("OK\r\n".toByteArray()); flush() }
        // There are two rows, the sent AT and the received reply; the reply comes from the reading
        // thread, so the test waits for it.
        TestApp.waitFor { RushSearch().find(Message::class.java).size == 2 }
        // origin 1 selects the received rows; single fails if the reply was stored as more than
        // one row.
        val received = RushSearch().whereEqual("origin", 1).find(Message::class.java).single()
        assertEquals("OK\r\n", received.text)

        shadowOf(socket).inputStreamFeeder.close()
        TestApp.waitFor { activity.bluetoothVM.currentBluetooth.value == null }
        assertEquals("Disconnect", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotationKeepsServiceAndLink() {
        TestApp.connect(activity, device)
        // recreate rebuilds the activity the way a rotation does. The service must not stop
        // itself, and the new activity must still see the device and write over the same link.
        TestApp.controller.recreate()
        TestApp.idle()
        val rotated = TestApp.controller.get()
        assertFalse(shadowOf(TestApp.service).isStoppedBySelf)
        assertEquals(device, rotated.bluetoothVM.currentBluetooth.value)
        rotated.findViewById<EditText>(R.id.etTextMessage).setText("AT")
        rotated.findViewById<View>(R.id.fabSend).performClick()
        assertEquals("AT\r\n", TestApp.written(TestApp.socket()!!))
    }

    @Test
    fun failedConnectClearsDevice() {
        val failing = TestApp.device("00:11:22:33:44:66", "Broken")
        // Robolectric hands every device one socket: a closed one refuses to connect
        failing.createRfcommSocketToServiceRecord(BluetoothManagerService.SPP_UUID).close()
        // The connect attempt runs on a background thread and reports failure with a toast, so the
        // test waits for the toast; after a failure there is no current device.
        activity.bluetoothVM.tryToConnect(failing)
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Failed connecting to Broken", ShadowToast.getTextOfLatestToast())
        assertNull(activity.bluetoothVM.currentBluetooth.value)
    }
}
