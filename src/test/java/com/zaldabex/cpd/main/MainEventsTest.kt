/*
 * Drives MainActivity through the EventPoster events it listens to and checks what the tab bar and
 * pager show. main builds a logged-in MainActivity and hands a MainScreen over it to the block. It
 * always tears the activity down, even when an assertion fails. Tabs follow the configured order
 * home, alert, scan, profile, so alert is 1 and profile is 3. Fragment changes go through the main
 * looper, so those tests idle it before asserting.
 */
package com.zaldabex.cpd.main

import android.content.Intent
import android.view.View
import com.zaldabex.cpd.App
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.helper.EventPoster
import com.zaldabex.cpd.login.BaseWebFragment
import com.zaldabex.cpd.login.LaunchRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Badge, tab display and tab select events, and the selected_tab_id extra. */
@RunWith(RobolectricTestRunner::class)
class MainEventsTest {

    /** Runs [block] on a started MainActivity and destroys it after, as leaving the screen does. */
    private fun main(intent: Intent? = null, block: (MainScreen) -> Unit) {
        // Every test here runs with a logged-in user, so the token is set before building.
        AuthManager.setToken("token-main")
        val controller: ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        try {
            block(MainScreen(controller.get()))
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun notificationEventShowsBadgeOfItsTab() = main { screen ->
        EventPoster.postNotification("alert", 7)
        assertEquals(View.VISIBLE, screen.dot(1).visibility)
        // The badge shows the posted count; 7 for alert lights only dot 1, and home's dot stays
        // hidden.
        assertEquals(7, screen.dot(1).count)
        assertEquals(View.GONE, screen.dot(0).visibility)

        // A count of zero hides the badge again.
        EventPoster.postNotification("alert", 0)
        assertEquals(View.GONE, screen.dot(1).visibility)
    }

    @Test
    fun tabsDisplayEventHidesAndShowsBar() = main { screen ->
        EventPoster.postTabsDisplay(false)
        assertEquals(View.GONE, screen.bar.visibility)
        EventPoster.postTabsDisplay(true)
        assertEquals(View.VISIBLE, screen.bar.visibility)
    }

    @Test
    fun reselectingTabDropsItsOverlaysAndShowsBar() = main { screen ->
        val overlays = { screen.activity.supportFragmentManager.fragments.count { it.id == R.id.padFragmentContainer } }
        // Pushes a web page overlay into padFragmentContainer above the tab pages, then hides the
        // bar as an open overlay would.
        screen.activity.pushFragment(LaunchRequest(BaseWebFragment::class.java.name, BaseWebFragment.createArguments("about:blank", 0, true)))
        EventPoster.postTabsDisplay(false)
        // The fragment transaction commits on the main looper, so the overlay counts as 1 only
        // after idling.
        ShadowLooper.idleMainLooper()
        assertEquals(1, overlays())

        // The current tab, which a sticky event from before may have moved off the first.
        EventPoster.postTabSelect(Configurations.configuration.tabs!![screen.pager.currentItem].id!!)
        // Reselecting the current tab pops its overlay; idling lets the pop run before the count
        // and bar are checked.
        ShadowLooper.idleMainLooper()
        assertEquals(0, overlays())
        assertEquals(View.VISIBLE, screen.bar.visibility)
    }

    @Test
    fun tabSelectEventAndExtraSelectTab() {
        main { screen ->
            EventPoster.postTabSelect("profile")
            // profile is the fourth configured id, so both the pager and the highlighted bar item
            // move to 3.
            assertEquals(3, screen.pager.currentItem)
            assertEquals(3, screen.selected())
            // An unknown id changes nothing.
            EventPoster.postTabSelect("nowhere")
            assertEquals(3, screen.pager.currentItem)
        }
        // The selected_tab_id extra picks the starting tab by configured id, the same way the
        // event does.
        main(Intent(App.instance, MainActivity::class.java).putExtra("selected_tab_id", "alert")) { screen ->
            assertEquals(1, screen.pager.currentItem)
            assertEquals(1, screen.selected())
        }
    }
}
