/*
 * Hosts a navigation drawer that swaps chat and settings screens in one container, and drives
 * Bluetooth connections through BluetoothVM and bluetoothService. The toolbar Bluetooth action
 * checks permissions and whether Bluetooth is on, then refreshes the device list and opens the
 * selection dialog. A device picked there arrives through bluetoothToConnect, and onSelectDevice
 * shows a progress dialog and asks the service to connect. The service reports back through the
 * BluetoothImpl callbacks, which update currentBluetooth, tint the menu icon, close the dialog and
 * broadcast a "bluetoothStatus" intent. Incoming messages go to the chat screen only while it is
 * the current fragment.
 */
package com.zenletia.bluetoothterminal

import android.app.ProgressDialog
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zenletia.bluetoothterminal.databinding.ActivityMainBinding
import com.zenletia.bluetoothterminal.services.BluetoothImpl
import com.zenletia.bluetoothterminal.ui.BluetoothVM
import com.zenletia.bluetoothterminal.ui.dialog.BluetoothSelectDeviceDialog
import com.zenletia.bluetoothterminal.ui.fragments.ChatFragment
import com.zenletia.bluetoothterminal.ui.fragments.SettingsFragment
import com.google.android.material.navigation.NavigationView
import timber.log.Timber

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, BluetoothImpl {

    /**
     * Set first in onCreate, so any use before then throws because it is lateinit.
     */
    private lateinit var bind: ActivityMainBinding
    /**
     * Holds the fragment last passed to changeFragment; back handling and onReadMessage read it to
     * decide where input goes.
     */
    private var currentFragment: Fragment? = null
    private var bluetoothSelectDeviceDialog: BluetoothSelectDeviceDialog? = null
    /**
     * Opened by onSelectDevice and closed by whichever connect, fail or disconnect callback
     * arrives next.
     */
    private var connectingDialog: ProgressDialog? = null
    /**
     * Saved in onCreateOptionsMenu so the callbacks can tint the Bluetooth icon; while it is null
     * the safe calls skip the tint.
     */
    private var menu: Menu? = null
    lateinit var bluetoothVM: BluetoothVM

    companion object {
        private val TAG: String = MainActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bind = DataBindingUtil.setContentView(this, R.layout.activity_main)
        // The lifecycle owner lets LiveData bound in the layout update the views.
        bind.lifecycleOwner = this
        bind.executePendingBindings()

        setupToolbar()

        // Links the toolbar's drawer icon to the drawer; syncState sets the icon to match the
        // drawer's current open state.
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        bind.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        bind.navView.setNavigationItemSelectedListener(this)

        // Runs on every onCreate, so even after recreation the container gets a fresh
        // ChatFragment.
        changeFragment(ChatFragment.newInstance())

        // Scoped to this activity, so the same BluetoothVM outlives configuration changes; it must
        // exist before the dialog below receives it.
        bluetoothVM = ViewModelProvider(this).get(BluetoothVM::class.java)

        bluetoothSelectDeviceDialog = BluetoothSelectDeviceDialog(this, this, bluetoothVM)

        bluetoothVM.bluetoothDevices.observe(this) { list ->
            Timber.tag(TAG).d("bluetoothVM.list=${list.size}")
        }

        bluetoothVM.isBluetoothDiscovering.observe(this) { boolean ->
            Timber.tag(TAG).d("bluetoothVM.isBluetoothDiscovering=${boolean}")
        }

        // LiveData hands its last value to each new observer, so clearing it after handling keeps
        // one selection from starting a second connection.
        bluetoothVM.bluetoothToConnect.observe(this) {
            if (it != null) {
                onSelectDevice(it)
                bluetoothVM.clearDeviceToConnect()
            }
        }

        // Back presses are handled in order: an open drawer closes first, then an open chat
        // options panel collapses, and only then does the activity finish.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (bind.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        bind.drawerLayout.closeDrawer(GravityCompat.START)
                        return
                    }

                    if (currentFragment is ChatFragment) {
                        val chatFragment = currentFragment as ChatFragment
                        if (chatFragment.moreOptionsOpen) {
                            chatFragment.toggleContentMoreOptions()
                            return
                        }
                    }
                    finish()
                }
            })
    }

    /**
     * Every menu item closes the drawer afterwards, and returning true shows the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_chat -> {
                changeFragment(ChatFragment.newInstance())
            }
            R.id.nav_rate -> rateApp()
            R.id.nav_share -> shareApp()
            R.id.nav_settings -> {
                changeFragment(SettingsFragment.newInstance())
            }
        }

        bind.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    // ________________________________________________________________
    //  Fragments
    // ________________________________________________________________

    private fun changeFragment(fragment: Fragment) {
        Timber.tag(TAG).d("changeFragment()")

        // Recorded before the transaction runs, because commit is asynchronous and the fragment's
        // views may not exist yet.
        currentFragment = fragment

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment)
            .commit()
    }

    // ________________________________________________________________
    //  OptionsMenu
    // ________________________________________________________________

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.chat, menu)
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_bluetooth -> {
                // The device list refreshes and the dialog opens only after all permissions are
                // granted and Bluetooth is on; either failure is only logged.
                checkNeededPermissions { isAllGranted ->
                    Timber.tag(TAG).d("checkNeededPermissions=$isAllGranted")
                    if (isAllGranted) {
                        checkEnabledBluetooth { enabled ->
                            if (enabled) {
                                bluetoothVM.updateBluetoothDevices()
                                bluetoothSelectDeviceDialog?.showDialog()
                            } else {
                                Timber.tag(TAG).w("onCreate() Need enable bluetooth")
                            }
                        }
                    } else {
                        Timber.tag(TAG).w("onCreate() Need the permissions")
                    }
                }
                // The item counts as handled at once, even while the permission check is still
                // pending.
                true
            }
            else -> false
        }
    }

    /**
     * Marks the given drawer item as checked without calling onNavigationItemSelected.
     */
    fun setDrawer(idNav: Int) {
        Timber.tag(TAG).d("setDrawer=()")
        bind.navView.setCheckedItem(idNav)
    }

    override fun onConnectBluetooth(device: BluetoothDevice) {
        Timber.tag(TAG).d("onConnectBluetooth() [device=$device]")
        // SRC_IN keeps the icon's shape and fills it with the connected colour.
        menu?.findItem(R.id.action_bluetooth)?.icon?.colorFilter = BlendModeColorFilterCompat
            .createBlendModeColorFilterCompat(
                ContextCompat.getColor(this, R.color.bluetoothConnected),
                BlendModeCompat.SRC_IN
            )
        // onSelectDevice compares the next pick against this value to choose between connecting,
        // switching or doing nothing.
        bluetoothVM.currentBluetooth.value = device

        Toast.makeText(this, getString(R.string.connected_to_device, device.name), Toast.LENGTH_SHORT).show()


        // Sends connect=true under the action "bluetoothStatus"; the disconnect callback uses the
        // same action with disconnect=true.
        val intent = Intent("bluetoothStatus")
        connectingDialog?.dismiss()
        intent.putExtra("connect", true)
        sendBroadcast(intent)
    }

    override fun onConnectBluetoothFailed(device: BluetoothDevice, cause: Exception) {
        Timber.tag(TAG).d("onConnectBluetoothFailed() [device=$device, cause=${cause.message}]")
        menu?.findItem(R.id.action_bluetooth)?.icon?.colorFilter = BlendModeColorFilterCompat
            .createBlendModeColorFilterCompat(
                ContextCompat.getColor(this, R.color.bluetoothDisconnected),
                BlendModeCompat.SRC_IN
            )
        bluetoothVM.currentBluetooth.value = null

        Toast.makeText(this, getString(R.string.failed_connecting_to_device, device.name), Toast.LENGTH_SHORT).show()
        // Dismissing a dialog whose window is no longer attached throws IllegalArgumentException,
        // so the exception is caught here.
        try {
            connectingDialog?.dismiss()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * The device may be null, so only its address is logged, through a safe call.
     */
    override fun onDisconnectBluetooth(device: BluetoothDevice?) {
        Timber.tag(TAG).d("onDisconnectBluetooth() [device=${device?.address}]")
        bluetoothVM.currentBluetooth.value = null
        Toast.makeText(this, "Disconnect", Toast.LENGTH_SHORT).show()
        connectingDialog?.dismiss()
        menu?.findItem(R.id.action_bluetooth)?.icon?.colorFilter = BlendModeColorFilterCompat
            .createBlendModeColorFilterCompat(
                ContextCompat.getColor(this, R.color.bluetoothDisconnected),
                BlendModeCompat.SRC_IN
            )
        val intent = Intent("bluetoothStatus")
        intent.putExtra("disconnect", true)
        sendBroadcast(intent)
    }

    override fun onReadMessage(device: BluetoothDevice, message: String) {
        Timber.tag(TAG).d("onReadMessage() [device=${device.address}, message=${message}]")
        // Messages that arrive while another fragment is current are logged and then dropped.
        currentFragment.let { fragment ->
            if (fragment is ChatFragment) {
                fragment.onReadMessage(device, message)
            }
        }
    }

    private fun onSelectDevice(device: BluetoothDevice) {
        Timber.tag(TAG).d("onSelectDevice() [device=$device]")

        // The final true makes the dialog indeterminate, a spinner with no progress value.
        connectingDialog = ProgressDialog.show(
            this, null,
            getString(R.string.connecting_to_device, device.name), true
        )

        // With nothing connected, A connects directly. With A connected and B picked, the service
        // first disconnects A and then connects B. Picking A again needs no connection at all.
        when {
            bluetoothVM.currentBluetooth.value == null -> {
                bluetoothService?.connect(device)
            }
            bluetoothVM.currentBluetooth.value != device -> {
                bluetoothService?.disconnect()
                bluetoothService?.connect(device)
            }
            // No callback will come for the connected device, so its dialog closes here.
            else -> connectingDialog?.dismiss()
        }
    }

    /**
     * Once the base class has handled the binding, the service gets this activity as its callback
     * target for the BluetoothImpl methods.
     */
    override fun onBluetoothServiceConnected() {
        super.onBluetoothServiceConnected()
        bluetoothService?.onServiceConnected(this)
    }
}
