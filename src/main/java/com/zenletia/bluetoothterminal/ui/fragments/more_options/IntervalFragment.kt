/*
 * Sends one message entered by the user over and over at a fixed interval in seconds, until the
 * user stops it or the Bluetooth connection is gone. The start/stop button calls toggleInterval.
 * On start it checks the fields, saves them to preferences, locks the inputs and calls startTimer;
 * on stop it ends the timer and unlocks them. The timer and timerTask fields hold the running
 * state: a non-null timer means sending is active, and each run checks that it is still the
 * current timerTask before it sends. The saved values are put back into the fields when the view
 * is created, and the timer is stopped when the view is destroyed.
 */
package com.zenletia.bluetoothterminal.ui.fragments.more_options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zenletia.bluetoothterminal.MainActivity
import com.zenletia.bluetoothterminal.R
import com.zenletia.bluetoothterminal.databinding.FragmentIntervalBinding
import com.zenletia.bluetoothterminal.instrumentation.PreferencesHelper
import com.zenletia.bluetoothterminal.models.Message
import com.zenletia.bluetoothterminal.ui.fragments.BaseFragment
import com.zenletia.bluetoothterminal.ui.fragments.ChatFragment

import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

class IntervalFragment : BaseFragment() {
    /**
     * Set by the owner; while it is null, each run sends nothing but still checks the connection.
     */
    var callback: ChatFragment.ChildListener? = null

    /**
     * Non-null exactly while sending is active; toggleInterval uses this to choose between
     * starting and stopping.
     */
    private var timer: Timer? = null
    /**
     * Holds the task that is currently allowed to send; a run compares itself to this field and
     * does nothing if it no longer matches.
     */
    private var timerTask: TimerTask? = null

    private lateinit var bind: FragmentIntervalBinding

    companion object {
        fun newInstance() = IntervalFragment()

        private val TAG: String = IntervalFragment::class.java.simpleName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        bind = FragmentIntervalBinding.inflate(inflater, container, false).apply {
            executePendingBindings()
        }
        return bind.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.tag(TAG).d("onViewCreated()")
        super.onViewCreated(view, savedInstanceState)

        bind.btnToggleInterval.setOnClickListener { toggleInterval() }
        // These preference keys are the ones toggleInterval writes, so the fields show the last
        // values that were started successfully.
        bind.etMessage.setText(PreferencesHelper.getString(requireContext(), "PREF_OLD_MESSAGE_INTERVAL"))
        bind.etTimeInterval.setText(PreferencesHelper.getString(requireContext(), "PREF_OLD_TIME_INTERVAL"))
        bind.sEndCR.isChecked = PreferencesHelper.getBoolean(requireContext(), "PREF_OLD_CR_INTERVAL")
        bind.sEndLF.isChecked = PreferencesHelper.getBoolean(requireContext(), "PREF_OLD_LF_INTERVAL")
    }

    private fun toggleInterval() {
        Timber.tag(TAG).d("toggleInterval()")

        if (timer == null) {
            val message = bind.etMessage.text.toString()
            val seconds = bind.etTimeInterval.text.toString()

            when {
                message.isEmpty() -> {
                    bind.etMessage.error = getString(R.string.message_can_not_be_empty)
                    return
                }

                seconds.isEmpty() -> {
                    bind.etTimeInterval.error = getString(R.string.interval_can_not_be_empty)
                    return
                }

                // A zero period cannot be scheduled.
                seconds.toLong() == 0L -> {
                    bind.etTimeInterval.error = getString(R.string.interval_must_be_positive)
                    return
                }

                else -> {
                    // The values are saved only after both fields pass the checks, so an
                    // invalid attempt never overwrites the last good values.
                    PreferencesHelper.setString(requireContext(), "PREF_OLD_MESSAGE_INTERVAL", message)
                    PreferencesHelper.setString(requireContext(), "PREF_OLD_TIME_INTERVAL", seconds)
                    PreferencesHelper.setBoolean(requireContext(), "PREF_OLD_CR_INTERVAL", bind.sEndCR.isChecked)
                    PreferencesHelper.setBoolean(requireContext(), "PREF_OLD_LF_INTERVAL", bind.sEndLF.isChecked)

                    bind.etMessage.isEnabled = false
                    bind.etTimeInterval.isEnabled = false
                    bind.sEndCR.isEnabled = false
                    bind.sEndLF.isEnabled = false

                    val cr = bind.sEndCR.isChecked
                    val lf = bind.sEndLF.isChecked
                    // The field holds seconds and Timer needs milliseconds, so an entry of 5 gives
                    // a period of 5000.
                    val interval = seconds.toLong() * 1000

                    startTimer(message, cr, lf, interval)

                    // The timer is now set, so the next tap takes the stop branch.
                    bind.btnToggleInterval.setBackgroundResource(R.color.intervalStop)
                    bind.btnToggleInterval.setText(R.string.stop)
                }
            }
        } else {
            stopTimer()

            bind.etMessage.isEnabled = true
            bind.etTimeInterval.isEnabled = true
            bind.sEndCR.isEnabled = true
            bind.sEndLF.isEnabled = true

            bind.btnToggleInterval.setBackgroundResource(R.color.intervalStart)
            bind.btnToggleInterval.setText(R.string.start)
        }
    }

    private fun startTimer(messageStr: String, cr: Boolean, lf: Boolean, interval: Long) {
        Timber.tag(TAG).d("startTimer() [messageStr=$messageStr, cr=$cr, lf=$lf, interval=$interval]")

        // Ends any earlier timer first, so two timers never send side by side.
        stopTimer()
        timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own background thread; the send and any view
                // changes are moved to the main thread. If the fragment is not attached to an
                // activity, the run does nothing.
                activity?.runOnUiThread {
                    // A run posted before the timer was stopped or replaced sends nothing.
                    if (timerTask !== this) return@runOnUiThread
                    Timber.tag(TAG).d("autoSendMessage")
                    val message = Message(messageStr, Message.ORIGIN_USER, cr, lf)
                    callback?.onChildMessageWrite(message, false)

                    // Stop sending once the Bluetooth connection is gone
                    if ((activity as MainActivity).bluetoothVM.currentBluetooth.value == null) {
                        toggleInterval()
                    }
                }
            }
        }
        timerTask = task

        // A zero delay sends the first message at once. After that Timer repeats with a fixed
        // delay, so with a period of 5000 the sends come at about 0, 5 and 10 seconds, drifting
        // later if runs are delayed.
        timer?.schedule(task, 0, interval)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The run sends through this view's activity, so it ends with the view.
        stopTimer()
    }

    private fun stopTimer() {
        Timber.tag(TAG).d("stopTimer()")

        // Cancelling stops future runs; a run already posted to the UI thread finds timerTask changed.
        timer?.cancel()
        // A null timer tells toggleInterval that nothing is running.
        timer = null
        timerTask?.cancel()
        timerTask = null
    }
}
