/*
 * Walks one MainActivity through the whole tab bar. It checks that the bar and pager are built
 * from the configured tabs with their titles and default icons, and that clicking a tab moves the
 * pager and swaps the selected and normal icons. The scan tab must start QRScanActivity without
 * changing page. Back on the profile page must move the task to the background instead of
 * finishing. The steps share one activity because each check depends on the selection the previous
 * click left.
 */
package com.zaldabex.cpd.main

import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.QRScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The tab bar built from the configured tabs, tab switching, the scan tab and back. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {

    @Test
    fun tabsFromConfigsSwitchPagesScanOpensScannerBackSendsTaskBack() {
        AuthManager.setToken("token-main")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val screen = MainScreen(activity)
        val tabs = Configurations.configuration.tabs!!

        assertEquals(listOf("home", "alert", "scan", "profile"), tabs.map { it.id })
        assertEquals(listOf("Home", "Alerts", "Scan", "Me"), tabs.indices.map { screen.title(it) })
        assertEquals(tabs.size, screen.pager.adapter!!.count)
        assertEquals(0, screen.selected())
        assertEquals(0, screen.pager.currentItem)
        // Default icons are drawable resources: the first tab starts on its selected image, the
        // others on their normal one.
        assertTrue(screen.icon(0).contains("res:///${R.drawable.tab_home_selected}"))
        assertTrue(screen.icon(1).contains("res:///${R.drawable.tab_alarm_normal}"))

        screen.items[1].performClick()
        // Idled so that any page change posted by the click has run before the position is read.
        ShadowLooper.idleMainLooper()
        assertEquals(1, screen.pager.currentItem)
        assertEquals(1, screen.selected())
        assertTrue(screen.icon(0).contains("res:///${R.drawable.tab_home_normal}"))
        assertTrue(screen.icon(1).contains("res:///${R.drawable.tab_alarm_selected}"))

        // The scan tab opens the scanner; the page and the highlighted tab stay.
        screen.items[2].performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(QRScanActivity::class.java.name, started.component!!.className)
        // The scan tab is an action, not a page, so the pager and the highlight stay on alert.
        assertEquals(1, screen.pager.currentItem)
        assertEquals(1, screen.selected())

        // On the profile page back is not taken by the page, so the task goes to the background.
        screen.items[3].performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(3, screen.pager.currentItem)
        // Switching to profile starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        // Back moves the task rather than finishing, so the activity is still alive for the
        // teardown below.
        assertFalse(activity.isFinishing)
        controller.pause().stop().destroy()
    }
}
