/*
 * Base fragment; subclasses must assign rootView before any read.
 */
package com.zenletia.bluetoothterminal.ui.fragments

import android.view.View

import androidx.fragment.app.Fragment

open class BaseFragment: Fragment() {

    protected lateinit var rootView: View

}
