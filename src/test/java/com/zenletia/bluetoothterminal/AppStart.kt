/*
 * Runs the app under Robolectric and prints three things from its first screen: the activity
 * title, the drawer's menu titles in order, and the names of the stored custom buttons.
 */
package com.zenletia.bluetoothterminal

import co.uk.rushorm.core.RushSearch
import com.google.android.material.navigation.NavigationView
import com.zenletia.bluetoothterminal.models.CustomMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: the app under Robolectric, printing what its first screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = TestApp.launch()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        println("Title: ${activity.title}")
        println("Drawer: " + (0 until menu.size()).joinToString { menu.getItem(it).title.toString() })
        // Sorting by rush_id keeps the printed order the same on every run; the !! fails the run
        // if a stored button has no name.
        println("Custom buttons: " + RushSearch().orderAsc("rush_id").find(CustomMessage::class.java).joinToString { it.name!! })
    }
}
