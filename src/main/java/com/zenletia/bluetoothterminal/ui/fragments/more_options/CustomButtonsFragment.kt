/*
 * Shows the stored custom messages as buttons and sends one to the chat when it is tapped. The
 * fragment creates a CustomMessageAdapter, fills it once from storage in loadButtons and attaches
 * two listeners. A tap turns the item into a user Message and passes it to callback. A long press
 * opens CustomButtonDialog on that item, and when the dialog reports an update the list is
 * redrawn.
 */
package com.zenletia.bluetoothterminal.ui.fragments.more_options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import co.uk.rushorm.core.RushSearch

import com.zenletia.bluetoothterminal.R
import com.zenletia.bluetoothterminal.models.CustomMessage
import com.zenletia.bluetoothterminal.models.Message
import com.zenletia.bluetoothterminal.ui.adapters.BaseRecyclerViewAdapter
import com.zenletia.bluetoothterminal.ui.adapters.CustomMessageAdapter
import com.zenletia.bluetoothterminal.ui.dialog.CustomButtonDialog
import com.zenletia.bluetoothterminal.ui.fragments.BaseRecyclerFragment
import com.zenletia.bluetoothterminal.ui.fragments.ChatFragment

import timber.log.Timber

class CustomButtonsFragment : BaseRecyclerFragment<CustomMessageAdapter>() {
    /**
     * Set by the owner after creation; while it is null, tapping a button sends nothing.
     */
    var callback: ChatFragment.ChildListener? = null

    companion object {
        fun newInstance() = CustomButtonsFragment()

        val TAG: String = CustomButtonsFragment::class.java.simpleName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.tag(TAG).d("onCreateView()")
        rootView = inflater.inflate(R.layout.fragment_custom_buttons, container, false)

        adapter = CustomMessageAdapter()
        initializeRecycler(3)
        recyclerView?.adapter = adapter

        // Runs after the adapter is attached, so the loaded items go into the adapter the list is
        // showing.
        loadButtons()

        adapter?.longItemClickListener = object : BaseRecyclerViewAdapter.RecyclerListener<CustomMessage> {
            override fun onObjectSelectListener(position: Int, item: CustomMessage) {
                Timber.tag(TAG).d("longClick.onObjectSelectListener() [position=$position, item=$item]")
                openDialog(item)
            }
        }

        adapter?.listener = object : BaseRecyclerViewAdapter.RecyclerListener<CustomMessage> {
            override fun onObjectSelectListener(position: Int, item: CustomMessage) {
                Timber.tag(TAG).d("click.onObjectSelectListener() [position=$position, item=$item]")
                // The stored text and its CR and LF flags are copied into a new Message on each
                // tap, so the stored item itself is never sent.
                val message = Message(item.message, Message.ORIGIN_USER, item.cr, item.lf)
                callback?.onChildMessageWrite(message, false)
            }
        }

        return rootView
    }

    private fun loadButtons() {
        Timber.tag(TAG).d("loadButtons()")
        showProgress(true)

        // Reads every stored CustomMessage in ascending rush_id order, synchronously on the thread
        // that creates the view.
        val list = RushSearch().orderAsc("rush_id").find(CustomMessage::class.java)
        adapter?.addNormalObjects(list)

        // The query has already returned, so the progress indicator is hidden within the same
        // call.
        showProgress(false)
    }

    /**
     * Refreshing only hides the progress indicator; the list is not read from storage again.
     */
    override fun onRefresh() {
        super.onRefresh()

        showProgress(false)
    }

    private fun openDialog(customMessage: CustomMessage) {
        Timber.tag(TAG).d("openDialog() [customMessage=$customMessage]")

        CustomButtonDialog(requireContext(), customMessage).apply {
            show()

            listener = object : CustomButtonDialog.Listener {
                override fun onUpdate() {
                    // Redraws every item without reloading from storage, so it shows only changes
                    // made to the item instances the adapter already holds.
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }
}
