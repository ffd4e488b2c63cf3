/*
 * Data-binding adapters that show or hide a view from a Boolean: the discovery one keeps its
 * layout space with INVISIBLE, and the other collapses it with GONE.
 */
package com.zenletia.bluetoothterminal.ui

import android.view.View
import androidx.databinding.BindingAdapter

@BindingAdapter("isBluetoothDiscovering")
fun View.isBluetoothDiscovering(isBluetoothDiscovering: Boolean) {
    visibility = if (isBluetoothDiscovering) View.VISIBLE else View.INVISIBLE
}

@BindingAdapter("showViewByCondition")
fun View.showViewByCondition(condition: Boolean) {
    visibility = if (condition) View.VISIBLE else View.GONE
}
