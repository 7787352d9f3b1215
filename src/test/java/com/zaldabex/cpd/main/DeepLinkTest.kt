package com.zaldabex.cpd.main

import android.content.Intent
import android.net.Uri
import com.zaldabex.cpd.App
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.activity.JumpBoardActivity
import com.zaldabex.cpd.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A `cpd://alert` link opens the alert tab, through the splash when logged out. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    private val link = Intent(Intent.ACTION_VIEW, Uri.parse("cpd://alert"))

    /** Resolves the link as the system does and runs the activity the manifest gives it. */
    private fun follow(): Intent {
        val info = App.instance.packageManager.resolveActivity(link, 0)!!
        assertEquals(JumpBoardActivity::class.java.name, info.activityInfo.name)
        val board = Robolectric.buildActivity(JumpBoardActivity::class.java, link).setup().get()
        // The board only routes, so it must already be finishing after setup.
        assertTrue(board.isFinishing)
        return shadowOf(board).nextStartedActivity
    }

    /** The alert tab's page index on the MainActivity that [intent] starts. */
    private fun mainTab(intent: Intent? = null): Int {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The position is read before the activity is torn down, as leaving the screen does.
        return MainScreen(main.get()).pager.currentItem.also { main.pause().stop().destroy() }
    }

    @Test
    fun loggedInOpensMainOnThatTab() {
        AuthManager.setToken("token-link")
        val next = follow()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(1, mainTab(next))
    }

    @Test
    fun loggedOutOpensSplashThenThatTab() {
        AuthManager.logout()
        val next = follow()
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        // After the splash and login, the main screen opens on the linked tab.
        AuthManager.setToken("token-link")
        // No intent is passed here, so the alert tab can only come from what the earlier board run
        // left behind.
        assertEquals(1, mainTab())
    }
}
