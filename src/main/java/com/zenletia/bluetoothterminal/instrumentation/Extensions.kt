package com.zenletia.bluetoothterminal.instrumentation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast

import androidx.core.content.ContextCompat

// Gets whether or not the user has granted the location permission.
fun Context.hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

// Gets whether or not the user has granted the bluetooth connection permission.
fun Context.hasBluetoothPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

// Show a short duration toast with the specified text.
fun Context.showShortToast(text: String) {
    // Toast needs a thread with a Looper, so call this from the main thread.
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
