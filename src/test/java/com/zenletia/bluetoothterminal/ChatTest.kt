/*
 * Drives the chat screen under Robolectric through TestApp. Each test launches MainActivity, often
 * connects a fake device, and then works the chat fragment or one of the two pages of the options
 * panel (custom buttons and interval sending). Results are checked in three places: what reaches
 * the socket, the Message and CustomMessage rows kept by RushORM, and the views. Received text
 * comes from the connection's reading thread, so tests poll with TestApp.waitFor and drain the
 * main looper with TestApp.idle before asserting.
 */
package com.zenletia.bluetoothterminal

import android.bluetooth.BluetoothSocket
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.uk.rushorm.core.RushSearch
import com.google.android.material.navigation.NavigationView
import com.zenletia.bluetoothterminal.models.CustomMessage
import com.zenletia.bluetoothterminal.models.Message
import com.zenletia.bluetoothterminal.ui.fragments.ChatFragment
import com.zenletia.bluetoothterminal.ui.fragments.more_options.CustomButtonsFragment
import com.zenletia.bluetoothterminal.ui.fragments.more_options.IntervalFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Chat send without device, history, custom buttons, interval sending; line-ending rules. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Casts whatever fragment sits in R.id.container; this throws ClassCastException if a screen
     * other than the chat is shown there.
     */
    private fun chat(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.container) as ChatFragment
    /**
     * Only rows the RecyclerView has laid out have a holder, so the !! fails the test for an index
     * that is not on screen.
     */
    private fun holder(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
    private fun <T : View> View.v(id: Int) = findViewById<T>(id)

    /** Opens the options panel on [page] and returns that page's fragment view. */
    private fun page(a: MainActivity, page: Int): View {
        // The click starts opening the panel, which happens after a delay; running the main looper
        // 800 ms lets it finish before the pager is touched.
        a.findViewById<View>(R.id.vMoreOptions).performClick()
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        // smoothScroll false switches the page at once, with no scroll animation to wait for.
        a.findViewById<ViewPager2>(R.id.vpMoreOptions).setCurrentItem(page, false)
        TestApp.idle()
        // Page 0 holds CustomButtonsFragment and any other page holds IntervalFragment; the page's
        // fragment is found by type among ChatFragment's child fragments.
        val type = if (page == 0) CustomButtonsFragment::class.java else IntervalFragment::class.java
        return chat(a).childFragmentManager.fragments.first { type.isInstance(it) }.requireView()
    }

    /**
     * Connects the same fake device in every test and returns the socket the app writes to.
     */
    private fun connect(a: MainActivity) = TestApp.connect(a, TestApp.device("00:11:22:33:44:55", "HC-05"))

    /** Connects, starts sending [text] every second and waits for its first send; gives the activity, link and page. */
    private fun startInterval(text: String): Triple<MainActivity, BluetoothSocket, View> {
        val a = TestApp.launch()
        val socket = connect(a)
        val p = page(a, 1)
        p.v<EditText>(R.id.etMessage).setText(text)
        // One second is the smallest interval the page accepts, as
        // intervalSendsUntilStoppedAndKeepsValues shows.
        p.v<EditText>(R.id.etTimeInterval).setText("1")
        p.v<Button>(R.id.btnToggleInterval).performClick()
        // The ending switches are left as the page first shows them, so the first send must equal
        // text exactly; callers start with the timer running and one send already out.
        TestApp.waitFor { TestApp.written(socket) == text }
        return Triple(a, socket, p)
    }

    @Test
    fun sendWithoutDeviceKeepsNothing() {
        val a = TestApp.launch()
        a.findViewById<EditText>(R.id.etTextMessage).setText("hi")
        // With no connection, a send only shows a toast: no Message row is stored, the list stays
        // empty, and TestApp holds no socket.
        a.findViewById<View>(R.id.fabSend).performClick()
        assertEquals("please connect a device", ShadowToast.getTextOfLatestToast())
        assertTrue(RushSearch().find(Message::class.java).isEmpty())
        assertEquals(0, chat(a).requireView().v<RecyclerView>(android.R.id.list).adapter!!.itemCount)
        assertNull(TestApp.socket())
    }

    @Test
    fun historyNewestFirstWithDayHeadersAndRefreshListsOnce() {
        // Builds a timestamp in the current time zone for the given day and hour of a fixed month;
        // seconds and milliseconds are left from the current time, which does not change the
        // order.
        fun at(day: Int, hour: Int) = Calendar.getInstance().apply { set(2024, 0, day, hour, 0) }.timeInMillis
        // The rows are saved out of time order (old, new, mid), so the order in the list can only
        // come from sorting by time and not from the order they were saved in.
        listOf("old" to at(5, 12), "new" to at(6, 15), "mid" to at(6, 9))
            .forEach { (t, time) -> Message(t, time, 0, 1, 1).save() }
        val a = TestApp.launch()
        val list = chat(a).requireView().v<RecyclerView>(android.R.id.list)
        // Newest first: new (day 6 at 15:00), then mid (day 6 at 09:00), then old (day 5 at
        // 12:00).
        assertEquals(listOf("new", "mid", "old"), (0..2).map { holder(list, it).v<TextView>(R.id.tvText).text.toString() })
        val headers = (0..2).map { holder(list, it).v<TextView>(R.id.tvDateGroup) }
        // Within day 6 only mid, the lower row, shows a header; old shows the header for day 5.
        // Each day therefore has one header, and the two headers differ in text.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), headers.map { it.visibility })
        assertTrue(headers[1].text != headers[2].text)
        // After two refreshes in a row there must still be three rows, so a refresh reloads the
        // list and does not append to it.
        chat(a).onRefresh()
        chat(a).onRefresh()
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun receivedEndingSetsFlags() {
        val socket = connect(TestApp.launch())
        // Each chunk is fed and then awaited before the next one, so each arrives in its own read
        // and is stored as its own Message.
        for (text in listOf("A\r", "B\n", "C")) {
            shadowOf(socket).inputStreamFeeder.apply { write(text.toByteArray()); flush() }
            TestApp.waitFor { RushSearch().whereEqual("text", text).find(Message::class.java).isNotEmpty() }
        }
        // origin 1 marks received rows. cr and lf record whether the stored text ends in \r or \n,
        // so C, which has neither, keeps both false.
        val flags = RushSearch().whereEqual("origin", 1).find(Message::class.java).associate { it.text to (it.cr to it.lf) }
        assertEquals(mapOf("A\r" to (true to false), "B\n" to (false to true), "C" to (false to false)), flags)
    }

    @Test
    fun customButtonSendsItsMessageWithItsFlags() {
        // Custom buttons already exist before this test creates anything, so the first three in
        // rush_id order are rewritten with a message and its ending flags.
        val stored = RushSearch().orderAsc("rush_id").find(CustomMessage::class.java)
        listOf(Triple("P", true, false), Triple("Q", false, true), Triple("R", false, false)).forEachIndexed { i, (m, cr, lf) ->
            stored[i].apply { message = m; this.cr = cr; this.lf = lf }.save()
        }
        TestApp.bluetoothReady()
        val a = TestApp.launch()
        val socket = connect(a)
        val grid = page(a, 0).v<RecyclerView>(android.R.id.list)
        // The socket is read right after each click, so each entry is one button's send: P with
        // CR, Q with LF, R with no ending.
        assertEquals(listOf("P\r", "Q\n", "R"), (0..2).map { holder(grid, it).performClick(); TestApp.written(socket) })
        // origin 2 marks sent rows; the query's order is not relied on, so the list is sorted
        // before comparing.
        val sent = RushSearch().whereEqual("origin", 2).find(Message::class.java).map { "${it.text} ${it.cr} ${it.lf}" }
        assertEquals(listOf("P true false", "Q false true", "R false false"), sent.sorted())
    }

    @Test
    fun editCustomButtonValidatesThenSaves() {
        val a = TestApp.launch()
        val grid = page(a, 0).v<RecyclerView>(android.R.id.list)
        val old = holder(grid, 1).v<TextView>(R.id.tvName).text.toString()
        // A long press on the second button opens its edit dialog, filled from the stored row: its
        // name, an empty message, CR off and LF on.
        holder(grid, 1).performLongClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val name = d.findViewById<EditText>(R.id.etName)!!
        val msg = d.findViewById<EditText>(R.id.etMessage)!!
        assertEquals(old, name.text.toString())
        assertEquals("", msg.text.toString())
        assertFalse(d.findViewById<SwitchCompat>(R.id.sEndCR)!!.isChecked)
        assertTrue(d.findViewById<SwitchCompat>(R.id.sEndLF)!!.isChecked)
        val save = d.findViewById<Button>(android.R.id.button1)!!
        // With both fields empty, only the message error shows; the next press shows that the
        // message is checked first and that checking stops at the first field that fails.
        name.setText("")
        save.performClick()
        assertEquals("Message can't be empty", msg.error)
        assertNull(name.error)
        msg.setText("ATZ")
        save.performClick()
        assertNull(msg.error)
        assertEquals("Name can't be empty", name.error)
        // A press that fails a check keeps the dialog open; only a press with both fields filled
        // closes it and writes the row.
        assertTrue(d.isShowing)
        name.setText("Reset")
        save.performClick()
        assertFalse(d.isShowing)
        assertEquals("ATZ", RushSearch().whereEqual("name", "Reset").findSingle(CustomMessage::class.java).message)
        // The grid is read only after the main looper is drained, once the change has reached the
        // row.
        TestApp.idle()
        assertEquals("Reset", holder(grid, 1).v<TextView>(R.id.tvName).text.toString())
    }

    @Test
    fun intervalSendsUntilStoppedAndKeepsValues() {
        val a = TestApp.launch()
        val socket = connect(a)
        val p = page(a, 1)
        val msg = p.v<EditText>(R.id.etMessage)
        val sec = p.v<EditText>(R.id.etTimeInterval)
        val btn = p.v<Button>(R.id.btnToggleInterval)
        // The checks run in this order: empty message, then empty interval, then an interval under
        // one second. The button stays on Start after each failed press.
        btn.performClick()
        assertEquals("Message can't be empty", msg.error)
        msg.setText("T")
        btn.performClick()
        assertEquals("Interval can't be empty", sec.error)
        sec.setText("0")
        btn.performClick()
        assertEquals("Interval must be at least 1 second", sec.error)
        assertEquals("Start", btn.text.toString())
        sec.setText("1")
        // LF on and CR as first shown, so each send is T followed by \n.
        p.v<SwitchCompat>(R.id.sEndLF).isChecked = true
        var out = ""
        btn.performClick()
        // More than one send can land between two polls, so the output is gathered across polls
        // and compared as a whole.
        TestApp.waitFor { out += TestApp.written(socket); out == "T\n" }
        assertEquals("Stop", btn.text.toString())
        // While sending, the message, the interval and the CR switch are disabled.
        assertFalse(msg.isEnabled || sec.isEnabled || p.v<View>(R.id.sEndCR).isEnabled)
        // A second T\n about one second later shows that the send repeats.
        TestApp.waitFor { out += TestApp.written(socket); out == "T\nT\n" }
        btn.performClick()
        assertEquals("Start", btn.text.toString())
        assertTrue(msg.isEnabled && sec.isEnabled)
        // Waits longer than one interval after Stop; an empty read proves the timer no longer
        // sends.
        Thread.sleep(1500)
        TestApp.idle()
        assertEquals("", TestApp.written(socket))

        // A new launch shows the last message, interval and switch states, so the page keeps them
        // from one launch to the next.
        val again = page(TestApp.launch(), 1)
        assertEquals("T", again.v<EditText>(R.id.etMessage).text.toString())
        assertEquals("1", again.v<EditText>(R.id.etTimeInterval).text.toString())
        assertFalse(again.v<SwitchCompat>(R.id.sEndCR).isChecked)
        assertTrue(again.v<SwitchCompat>(R.id.sEndLF).isChecked)
    }

    @Test
    fun intervalEndsWhenChatIsLeft() {
        val (a, socket) = startInterval("L")
        val crashes = mutableListOf<Throwable>()
        // Uncaught exceptions on any thread are collected here instead of ending the run, so a
        // send that fires after the chat has gone is caught and fails the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // Switching to settings replaces the chat. The 1.5 s that follow cover more than one
        // interval, and in that time nothing may be written and nothing may throw.
        a.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        TestApp.idle()
        Thread.sleep(1500)
        TestApp.idle()
        // The handler is reset before asserting, so later tests see the default behaviour.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals("", TestApp.written(socket))
    }

    @Test
    fun intervalStopsWhenDeviceIsGone() {
        val (a, socket, p) = startInterval("Z")
        val btn = p.v<Button>(R.id.btnToggleInterval)
        // Closing the input side ends the connection's read loop, and that loop then reports a
        // disconnect.
        shadowOf(socket).inputStreamFeeder.close()
        TestApp.waitFor { a.bluetoothVM.currentBluetooth.value == null }
        // Losing the device stops the sending: the button goes back to Start, a toast asks for a
        // device, and the fields are enabled again.
        TestApp.waitFor { btn.text.toString() == "Start" }
        assertEquals("please connect a device", ShadowToast.getTextOfLatestToast())
        assertTrue(p.v<View>(R.id.etMessage).isEnabled && p.v<View>(R.id.sEndLF).isEnabled)
    }
}
