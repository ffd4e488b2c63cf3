/*
 * Drives the permission and enable-Bluetooth flows behind the toolbar's Bluetooth action under
 * Robolectric. The permission request and the enable request show up as activities started for
 * result. The test answers them by handing a result back through the activity's shadow, so the
 * answer reaches the app's result callbacks as the system's answer would. A flow that succeeds
 * ends with the picker shown; the tests also check that a callback runs at most once, even after a
 * double tap, a repeated result or a result delivered on restart.
 */
package com.zenletia.bluetoothterminal

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog

/** The toolbar's Bluetooth action asks for the permissions, then to enable Bluetooth; each flow answers once. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val a = TestApp.launch()
    private val sa = shadowOf(a)

    private fun click() {
        // Calls the handler directly with the toolbar's own menu item, then drains the main looper
        // so that any dialog or request it starts exists before the assertions.
        a.onOptionsItemSelected(a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_bluetooth)); TestApp.idle()
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun text(id: Int) = dialog()!!.findViewById<TextView>(id)!!.text.toString()
    private fun press(button: Int) { dialog()!!.getButton(button).performClick(); TestApp.idle() }
    /**
     * The picker is recognised as a dialog that is showing and whose neutral button reads Search
     * devices.
     */
    private fun pickerShown() = dialog()?.let { it.isShowing && it.getButton(BUTTON_NEUTRAL)?.text == "Search devices" } == true
    /**
     * Denies both permissions at the application level, so the check has to request them.
     */
    private fun deny() = shadowOf(TestApp.app).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    private fun rationale(show: Boolean) = shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(BLUETOOTH_CONNECT, show)
    /**
     * Takes the next request and checks that it asks for SCAN and then CONNECT, in that order.
     */
    private fun request() = nextForResult(ACTION_REQUEST_PERMISSIONS).also {
        assertEquals(listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), it.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
    }
    /** The system's answer to the permission request: SCAN granted, CONNECT as given. */
    private fun answer(connect: Boolean, r: IntentForResult = request()) {
        // 0 means granted and -1 means denied, the PackageManager values. SCAN always comes back
        // granted, so the CONNECT answer alone decides the outcome.
        sa.receiveResult(r.intent, Activity.RESULT_OK, Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT))
            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(0, if (connect) 0 else -1))); TestApp.idle()
    }
    private fun nextForResult(action: String) = sa.nextStartedActivityForResult.also { assertEquals(action, it.intent.action) }
    /** The user leaves the app and comes back: results that came late are delivered on start. */
    private fun leaveAndReturn() {
        // performStop and performRestart are private Activity methods reached through reflection;
        // passing true to performRestart makes it go on to start the activity again.
        Activity::class.java.getDeclaredMethod("performStop", Boolean::class.java, String::class.java).apply { isAccessible = true }.invoke(a, false, "")
        Activity::class.java.getDeclaredMethod("performRestart", Boolean::class.java).apply { isAccessible = true }.invoke(a, true)
        TestApp.idle()
    }

    @Test
    fun deniedPermissionsLeadToSettingsThenPicker() {
        // Permissions are denied but the adapter is enabled, so once the permissions are granted
        // only the picker is left to show.
        deny(); shadowOf(TestApp.adapter()).setEnabled(true)
        click()
        // A denial with no rationale to show leads to the dialog that sends the user to the
        // settings screen.
        answer(false)
        assertEquals("Bluetooth permission", text(R.id.alertTitle))
        assertEquals(a.getString(R.string.bluetooth_permissions_desc_manually), text(android.R.id.message))
        // The negative button closes the dialog without starting anything and without showing the
        // picker.
        press(BUTTON_NEGATIVE)
        assertNull(sa.peekNextStartedActivityForResult())
        assertFalse(pickerShown())

        click()
        answer(false)
        assertEquals("Open settings", dialog()!!.getButton(BUTTON_POSITIVE).text)
        // The positive button opens this app's details screen in the system settings, addressed by
        // its package URI.
        press(BUTTON_POSITIVE)
        val settings = nextForResult(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        assertEquals("package:com.zenletia.bluetoothterminal", settings.intent.dataString)
        TestApp.bluetoothReady() // granted by the user in the settings screen
        // Settings returns CANCELED, so the app checks the permissions again when it returns
        // rather than trusting the result code; since they are granted now, the picker shows.
        sa.receiveResult(settings.intent, Activity.RESULT_CANCELED, null); TestApp.idle()
        assertTrue(pickerShown())
    }

    @Test
    fun rationaleCancelAnswersNoOnce() {
        deny()
        val calls = mutableListOf<Boolean>()
        // Calls the permission check directly, and calls records every result passed back.
        a.checkNeededPermissions { calls += it }
        // When a rationale is due, a denial first shows the explanation dialog, and its positive
        // button asks for the permissions again.
        rationale(true)
        answer(false)
        assertEquals(a.getString(R.string.bluetooth_permissions_desc_rationale), text(android.R.id.message))
        press(BUTTON_POSITIVE)
        val again = request()
        answer(false, again)
        val cancel = dialog()!!.getButton(BUTTON_NEGATIVE)
        // Two taps on cancel and then a late grant, delivered on restart, must still give exactly
        // one callback, with false.
        cancel.performClick(); cancel.performClick(); TestApp.idle() // a double tap
        answer(true, again); leaveAndReturn() // a late grant
        assertEquals(listOf(false), calls)
        assertFalse(pickerShown())
    }

    @Test
    fun grantedGoesToPickerAndOffBluetoothMustBeEnabled() {
        // With everything ready, the action opens the picker straight away and starts no activity.
        TestApp.bluetoothReady()
        click()
        assertTrue(pickerShown())
        assertNull(sa.peekNextStartedActivityForResult())
        dialog()!!.dismiss()

        // With Bluetooth off, the action asks the system to enable it. Cancelling leaves no
        // picker; accepting shows the picker with no further request.
        shadowOf(TestApp.adapter()).setEnabled(false)
        click()
        sa.receiveResult(nextForResult(BluetoothAdapter.ACTION_REQUEST_ENABLE).intent, Activity.RESULT_CANCELED, null); TestApp.idle()
        assertFalse(pickerShown())
        click()
        sa.receiveResult(nextForResult(BluetoothAdapter.ACTION_REQUEST_ENABLE).intent, Activity.RESULT_OK, null); TestApp.idle()
        assertTrue(pickerShown())
        assertNull(sa.peekNextStartedActivityForResult())
    }

    @Test
    fun enableAnswersOnce() {
        // enabled = false leaves Bluetooth off, so checkEnabledBluetooth has to ask for it to be
        // enabled.
        TestApp.bluetoothReady(enabled = false)
        val calls = mutableListOf<Boolean>()
        a.checkEnabledBluetooth { calls += it }
        val req = nextForResult(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        sa.receiveResult(req.intent, Activity.RESULT_CANCELED, null); TestApp.idle()
        // The same request is answered a second time and delivered on restart; it must not call
        // back again.
        sa.receiveResult(req.intent, Activity.RESULT_OK, null); leaveAndReturn() // a repeated result
        assertEquals(listOf(false), calls)
    }
}
