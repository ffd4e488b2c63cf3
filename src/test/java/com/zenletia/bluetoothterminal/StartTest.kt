/*
 * Tests startup seeding against the RushORM store and the launch path through TestApp, reading
 * stored button names before and after a repeated application start.
 */
package com.zenletia.bluetoothterminal

import co.uk.rushorm.core.RushSearch
import com.zenletia.bluetoothterminal.models.CustomMessage
import com.zenletia.bluetoothterminal.ui.fragments.ChatFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first start seeds six buttons, a later start none; MainActivity opens the chat. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Sorted so the check ignores the order rows come back in.
     */
    private fun buttons() = RushSearch().find(CustomMessage::class.java).map { it.name!! }.sorted()

    @Test
    fun firstStartStoresSixButtonsOnce() {
        val six = (1..6).map { "Button $it" }.sorted()
        assertEquals(six, buttons())
        // A second onCreate on the same application acts as a later start, and the next assertion
        // requires that it adds no rows.
        TestApp.app.onCreate()
        assertEquals(six, buttons())

        val activity = TestApp.launch()
        assertEquals("Chat", activity.title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment)
    }
}
