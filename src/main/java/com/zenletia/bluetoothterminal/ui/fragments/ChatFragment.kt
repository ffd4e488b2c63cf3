/*
 * Shows a Bluetooth chat log and sends typed or generated messages to the connected device through
 * the hosting MainActivity. Saved messages are loaded newest-first from RushORM into
 * MessageAdapter; incoming text arrives through onReadMessage, and outgoing text from the send
 * button and both option pages goes through childListener. childListener checks for a connection,
 * saves the message, adds line endings, writes it and appends it to the list. A toggled "more
 * options" panel hosts a two-page ViewPager2 whose page changes swap two indicator dots. bind,
 * adapter and the pager adapter are set in onCreateView, so onViewCreated and every later callback
 * depend on it having run first.
 */
package com.zenletia.bluetoothterminal.ui.fragments

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import co.uk.rushorm.core.RushSearch

import com.zenletia.bluetoothterminal.MainActivity
import com.zenletia.bluetoothterminal.R
import com.zenletia.bluetoothterminal.databinding.FragmentChatBinding
import com.zenletia.bluetoothterminal.models.Message
import com.zenletia.bluetoothterminal.ui.adapters.MessageAdapter
import com.zenletia.bluetoothterminal.ui.fragments.more_options.CustomButtonsFragment
import com.zenletia.bluetoothterminal.ui.fragments.more_options.IntervalFragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import timber.log.Timber

class ChatFragment : BaseRecyclerFragment<MessageAdapter>() {

    companion object {
        val TAG: String = ChatFragment::class.java.simpleName

        fun newInstance() = ChatFragment().apply {
            arguments = Bundle()
        }
    }

    private lateinit var bind: FragmentChatBinding

    private var moreOptionsSlidePagerAdapter: MoreOptionsSlidePagerAdapter? = null
    var moreOptionsOpen = false

    private val permissions = arrayOf(
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.BROADCAST_STICKY,
        Manifest.permission.VIBRATE
    )
    /**
     * Registered when the fragment is constructed, since activity-result launchers must be
     * registered before the fragment is started; the result callback is empty.
     */
    private var requestPermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    /**
     * Receives the "bluetoothStatus" action only while the fragment is resumed, and only logs it.
     */
    private val bluetoothStatusBroadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.tag(TAG).d(
                "onReceive() [context, intent], action=${intent?.action}"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        bind = FragmentChatBinding.inflate(inflater, container, false)
        // Applies the binding straight away so the views are ready before the recycler is set up
        // below.
        bind.executePendingBindings()
        rootView = bind.root

        initializeRecycler(1)

        adapter = MessageAdapter()
        recyclerView?.adapter = adapter

        requestPermissions.launch(permissions)

        // Refreshes the empty view on single inserts and removals; a full reload goes through
        // onRefresh, which calls refreshEmptyView itself.
        adapter?.let {
            it.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    super.onItemRangeInserted(positionStart, itemCount)
                    refreshEmptyView()
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    super.onItemRangeRemoved(positionStart, itemCount)
                    refreshEmptyView()
                }
            })
        }

        // Uses childFragmentManager so the option pages are nested in this fragment and go away
        // with it.
        moreOptionsSlidePagerAdapter = MoreOptionsSlidePagerAdapter(childFragmentManager)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bind.vMoreOptions.setOnClickListener {
            toggleContentMoreOptions()
        }

        bind.vpMoreOptions.adapter = moreOptionsSlidePagerAdapter
        bind.vpMoreOptions.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Timber.tag(TAG).d(
                    "onPageSelected() [position=$position]"
                )
                // Only positions 0 and 1 exist, matching getItemCount, so one dot is always marked
                // selected.
                when (position) {
                    0 -> {
                        bind.ivCircleOption1.setImageResource(R.drawable.circle_status_selected)
                        bind.ivCircleOption2.setImageResource(R.drawable.circle_status)
                    }
                    1 -> {
                        bind.ivCircleOption1.setImageResource(R.drawable.circle_status)
                        bind.ivCircleOption2.setImageResource(R.drawable.circle_status_selected)
                    }
                }
            }
        })

        // Fills the list from the database as soon as the view exists.
        onRefresh()

        bind.fabSend.setOnClickListener {
            Timber.tag(TAG).d("onSend()")
            val input = bind.etTextMessage.text.toString()
            // cr and lf are both true, so childListener sends typed text with "\r\n" appended, and
            // clearInput true empties the field after a send.
            val m = Message(input, Message.ORIGIN_USER, true, true)
            childListener.onChildMessageWrite(m, true)
        }

        val adView = AdView(this.requireContext())
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adView.setFitsSystemWindows(true)
        bind.adViewContainer.addView(adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    fun toggleContentMoreOptions() {
        Timber.tag(TAG).d("toggleContentMoreOptions()")
        // When opening, the container stays invisible while the layout transition runs and is
        // revealed after 800 ms. The delayed check on moreOptionsOpen stops the reveal if the
        // panel is closed within that time. rootView must be a FrameLayout or the cast throws.
        if (!moreOptionsOpen) {
            moreOptionsOpen = true
            bind.vMoreOptions.animate()?.rotation(135f)?.start()
            bind.vContainerMoreOptions.visibility = View.INVISIBLE
            TransitionManager.beginDelayedTransition(rootView as FrameLayout)
            // Show the options once the transition has had time to run
            bind.vContainerMoreOptions.postDelayed({
                if (moreOptionsOpen) bind.vContainerMoreOptions.visibility = View.VISIBLE
            }, 800L)
        } else {
            moreOptionsOpen = false
            bind.vMoreOptions.animate()?.rotation(0f)?.start()
            bind.vContainerMoreOptions.visibility = View.GONE
            TransitionManager.beginDelayedTransition(rootView as FrameLayout)
        }
    }

    override fun onRefresh() {
        super.onRefresh()
        // Loads every saved Message sorted by time, newest first, replacing what the adapter held.
        val messages = RushSearch().orderDesc("time").find(Message::class.java)
        adapter?.setNormalObjects(messages)
        refreshEmptyView()
        swipeRefreshLayout?.isRefreshing = false
    }

    fun onReadMessage(device : BluetoothDevice, message: String) {
        Timber.tag(TAG).d("onReadMessage() [device=$device, message=$message]")
        // Line-ending flags come from the received text. For example, "OK\r\n" gives cr=false and
        // lf=true, because only the last character is checked. The text is saved with its line
        // endings still in it.
        val m = Message(message,
            Message.ORIGIN_ARDUINO,
            message.endsWith('\r'), message.endsWith('\n'))
        m.save()
        adapter?.addNormalObjectLast(m)
        // Posting runs the scroll after the insert has been laid out.
        recyclerView?.post { recyclerView?.smoothScrollToPosition(0) }
    }

    override fun onStart() {
        super.onStart()
        activity?.let { it.setTitle(R.string.chat_bluetooth) }
        if (activity is MainActivity) {
            (activity as MainActivity).setDrawer(R.id.nav_chat)
        }
    }

    override fun onResume() {
        super.onResume()
        // This pairs with the unregister in onPause, so the receiver is registered only while
        // resumed. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        ActivityCompat.registerReceiver(requireActivity(), bluetoothStatusBroadcast,
            IntentFilter("bluetoothStatus"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(bluetoothStatusBroadcast)
    }

    /**
     * Tied to this fragment's lifecycle. Both real pages get childListener as their callback, so
     * their messages follow the same send path as the send button.
     */
    inner class MoreOptionsSlidePagerAdapter(fm: FragmentManager) : FragmentStateAdapter(fm, lifecycle) {

        override fun createFragment(position: Int): Fragment = when (position) {
            0 -> CustomButtonsFragment.newInstance().apply {
                callback = childListener
            }
            1 ->  IntervalFragment.newInstance().apply {
                callback = childListener
            }
            else -> CustomButtonsFragment.newInstance()
        }

        override fun getItemCount(): Int = 2

    }

    /**
     * Created with the fragment, but it reads activity only when called. The host must be a
     * MainActivity or the cast throws. With no current device it shows a toast and returns before
     * saving, so nothing is stored or shown.
     */
    val childListener = object : ChildListener {
        override fun onChildMessageWrite(message: Message, clearInput: Boolean) {
            Timber.tag(TAG).d(
                "onChildMessageWrite() [message=$message, clearInput=$clearInput]"
            )
            if ((activity as MainActivity).bluetoothVM.currentBluetooth.value == null) {
                Toast.makeText(context, R.string.please_connect_a_device, Toast.LENGTH_SHORT).show()
                return
            }
            // Saved before sending, so the message is stored and listed even when bluetoothService
            // is null and the write is skipped. text must be non-null or the !! throws. For
            // example, "AT" with cr and lf set is written as "AT\r\n".
            message.save()
            var textToSend = message.text!!
            if (message.cr) textToSend += "\r"
            if (message.lf) textToSend += "\n"
            (activity as MainActivity).bluetoothService?.write(textToSend)
            adapter?.addNormalObjectLast(message)
            if (clearInput) bind.etTextMessage.setText("")
            recyclerView?.post { recyclerView?.smoothScrollToPosition(0) }
        }
    }

    /**
     * Implemented by childListener and handed to the option pages; clearInput says whether the
     * chat input field should be emptied after the send.
     */
    interface ChildListener {
        fun onChildMessageWrite(message: Message, clearInput: Boolean)
    }

}
