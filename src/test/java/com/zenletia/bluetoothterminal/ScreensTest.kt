/*
 * Checks the navigation around the chat screen under Robolectric. The drawer's menu swaps the
 * fragment in R.id.container and the title, and the rate and share items start store intents. Back
 * closes the drawer, then the options panel, and then finishes the activity. The panel's pager
 * moves its two page dots. Robolectric draws nothing, so the drawer's slides are moved by hand
 * with settle().
 */
package com.zenletia.bluetoothterminal

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.zenletia.bluetoothterminal.ui.fragments.ChatFragment
import com.zenletia.bluetoothterminal.ui.fragments.SettingsFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The drawer, settings, back order, more-options panel and ad banner. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val activity = TestApp.launch()
    private val nav = activity.findViewById<NavigationView>(R.id.nav_view)
    private val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)

    private fun pick(id: Int) {
        // Runs a drawer menu item as a tap would, then drains the main looper so any change it
        // starts has been applied.
        nav.menu.performIdentifierAction(id, 0)
        TestApp.idle()
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.container)
    private fun chat() = screen() as ChatFragment
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun openDrawer() {
        drawer.openDrawer(GravityCompat.START)
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }

    /** Robolectric draws nothing, so the drawer's slide is stepped here as drawing would. */
    private fun settle() = repeat(50) {
        // 50 steps of 20 ms, one second in all, each followed by computeScroll to move the drawer
        // as a drawn frame would.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        drawer.computeScroll()
    }

    private fun back() {
        // Goes through the back dispatcher, so the callbacks the activity registered handle the
        // press before the activity itself does.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /**
     * Reads the drawable resource each dot was made from, as the shadow records it.
     */
    private fun dots() = listOf(R.id.ivCircleOption1, R.id.ivCircleOption2)
        .map { shadowOf(view<ImageView>(it).drawable).createdFromResId }

    @Test
    fun drawerSwapsChatAndSettings() {
        openDrawer()
        pick(R.id.nav_settings)
        assertTrue(screen() is SettingsFragment)
        assertEquals("Settings", activity.title)
        // The chosen item is checked and the drawer closes; settle gives the closing slide time to
        // end.
        assertTrue(nav.menu.findItem(R.id.nav_settings).isChecked)
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        pick(R.id.nav_chat)
        assertTrue(screen() is ChatFragment)
        assertEquals("Chat", activity.title)
        assertTrue(nav.menu.findItem(R.id.nav_chat).isChecked)
    }

    @Test
    fun rateAndShareOpenTheStore() {
        val pkg = activity.packageName
        pick(R.id.nav_rate)
        val rate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=$pkg", rate.dataString)

        // Share wraps a text intent in a chooser whose text is the store page address ending in
        // this package's id, and the chat screen stays in place.
        pick(R.id.nav_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("https://play.google.com/") && text.endsWith("id=$pkg"))
        assertTrue(screen() is ChatFragment)
    }

    @Test
    fun backClosesDrawerThenPanelThenFinishes() {
        // The panel is opened first so that back has two things to close, the drawer and then the
        // panel; only the third back finishes the activity.
        view<View>(R.id.vMoreOptions).performClick()
        openDrawer()
        back()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(chat().moreOptionsOpen)
        assertFalse(activity.isFinishing)

        back()
        assertFalse(chat().moreOptionsOpen)
        assertEquals(View.GONE, view<View>(R.id.vContainerMoreOptions).visibility)
        assertFalse(activity.isFinishing)

        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun moreOptionsPanelAndDots() {
        val panel = view<View>(R.id.vContainerMoreOptions)
        view<View>(R.id.vMoreOptions).performClick()
        TestApp.idle()
        // The panel opens after a delay: right after idling it is not yet visible, and one second
        // later it is.
        assertNotEquals(View.VISIBLE, panel.visibility)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, panel.visibility)

        val pager = view<ViewPager2>(R.id.vpMoreOptions)
        // There are two pages, custom buttons and interval sending.
        assertEquals(2, pager.adapter!!.itemCount)
        val on = R.drawable.circle_status_selected
        val off = R.drawable.circle_status
        pager.currentItem = 1
        TestApp.idle()
        // The dot for the current page uses the selected circle and the other dot the plain one.
        assertEquals(listOf(off, on), dots())
        pager.currentItem = 0
        TestApp.idle()
        assertEquals(listOf(on, off), dots())

        // The same toggle hides the panel at once, setting it to GONE with no wait.
        view<View>(R.id.vMoreOptions).performClick()
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun chatShowsAdBanner() {
        // The banner container's first child must be the ad view.
        assertTrue(view<android.view.ViewGroup>(R.id.adViewContainer).getChildAt(0) is AdView)
    }
}
