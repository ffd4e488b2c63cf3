/*
 * Initialises the app once per process. It registers the Message and CustomMessage tables with
 * RushCore before any model is used and plants a Timber debug tree. When the
 * PREF_POPULATE_CUSTOM_BUTTONS check passes, it replaces all stored custom buttons with six
 * default ones.
 */
package com.zenletia.bluetoothterminal

import android.app.Application
import co.uk.rushorm.android.AndroidInitializeConfig
import co.uk.rushorm.core.RushCore
import com.zenletia.bluetoothterminal.instrumentation.PreferencesHelper
import com.zenletia.bluetoothterminal.models.CustomMessage
import com.zenletia.bluetoothterminal.models.Message
import timber.log.Timber

class BluetoothTerminalApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        @Suppress("INACCESSIBLE_TYPE")
        val classes: MutableList<Class<*>> = ArrayList()
        classes.add(Message::class.java)
        classes.add(CustomMessage::class.java)
        val config = AndroidInitializeConfig(applicationContext, classes)

        // This must run before any save or query on the registered models.
        RushCore.initialize(config)

        Timber.plant(Timber.DebugTree())

        if (PreferencesHelper.isFirst(this, "PREF_POPULATE_CUSTOM_BUTTONS")) {
            RushCore.getInstance()
                .deleteAll(
                    CustomMessage::class.java
                )

            // Buttons 1 to 6 are titled from the format string and take icons by zero-based index,
            // so i=1 uses ICONS[0] and i=6 uses ICONS[5].
            for (i in 1..6) {
                val title = getString(R.string.button_s, i.toString())
                CustomMessage(title, CustomMessage.ICONS[i - 1]).save()
            }
        }
    }
}
