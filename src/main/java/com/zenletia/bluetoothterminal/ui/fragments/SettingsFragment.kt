/*
 * Shows the settings screen: onCreateView inflates its layout into rootView, and each onStart sets
 * the activity title and, when the host is MainActivity, marks the settings entry in its drawer.
 */
package com.zenletia.bluetoothterminal.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zenletia.bluetoothterminal.MainActivity
import com.zenletia.bluetoothterminal.R

class SettingsFragment : BaseFragment() {

    companion object {
        fun newInstance() = SettingsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        activity?.setTitle(R.string.settings)
        (activity as? MainActivity)?.setDrawer(R.id.nav_settings)
    }
}
