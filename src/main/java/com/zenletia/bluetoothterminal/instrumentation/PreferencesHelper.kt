package com.zenletia.bluetoothterminal.instrumentation

import android.content.Context
import android.content.SharedPreferences

/**
 * Helper for the values kept in the app's SharedPreferences.
 */
object PreferencesHelper {

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /**
     * True the first time a key is asked for, false on every later call, also after a restart.
     */
    fun isFirst(context: Context, key: String): Boolean {
        val first = preferences(context).getBoolean(key, true)
        if (first) preferences(context).edit().putBoolean(key, false).apply()
        return first
    }

    fun getString(context: Context, key: String): String? = preferences(context).getString(key, "")

    fun setString(context: Context, key: String, value: String) =
        preferences(context).edit().putString(key, value).apply()

    fun getBoolean(context: Context, key: String) = preferences(context).getBoolean(key, false)

    fun setBoolean(context: Context, key: String, value: Boolean) =
        preferences(context).edit().putBoolean(key, value).apply()
}
