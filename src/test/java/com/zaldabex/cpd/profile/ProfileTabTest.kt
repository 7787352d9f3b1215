/*
 * Opens MainActivity straight on the profile tab, with a real session on a local BackendServer. It
 * checks the profile fragment's user card, the rows that open web pages, the alert switch and
 * logout. setUp logs in and clears the cached user, so the card must be filled from the server. It
 * then finds ProfileFragment's view and drains the activities started during setup. The server's
 * registration and session tables show the server side of each action.
 */
package com.zaldabex.cpd.profile

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.LoginActivity
import com.zaldabex.cpd.activity.WebActivity
import com.zaldabex.cpd.config.Backend
import com.zaldabex.cpd.helper.PrefsStore
import com.zaldabex.cpd.login.ProfileFragment
import com.zaldabex.cpd.waitFor
import com.zaldabex.cpd.widget.SettingLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.backend.BackendServer

/** The profile tab of MainActivity, opened on that tab as the deep link does, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {

    private lateinit var server: BackendServer
    private lateinit var activity: MainActivity
    private lateinit var profile: View

    @Before
    fun setUp() {
        server = Backend.start()
        AuthManager.setToken(Backend.loginToken())
        // With no cached user, the names on the card can only come from the server's answers.
        AuthManager.setUser(null)
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("selected_tab_id", "profile")).setup().get()
        profile = activity.supportFragmentManager.fragments.first { it is ProfileFragment }.view!!
        // Drains starts from setup, so later lastStarted calls report only what the test's clicks
        // start.
        activity.lastStarted()
    }

    @After
    fun tearDown() = server.stop()

    private fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()

    @Test
    fun userCardRowsAlertAndLogout() {
        // The organization name arrives asynchronously, so it is polled for before the rest of the
        // card is read.
        waitFor { text(R.id.organ_name_view) == "Demo Organization" }
        assertEquals("admin", text(R.id.user_name_view))

        profile.findViewById<View>(R.id.account_info).performClick()
        val account = activity.lastStarted()!!
        assertEquals(WebActivity::class.java.name, account.component?.className)
        // Each row opens WebActivity on its own path: the account row, then the security row.
        assertEquals("/personal_center", account.data?.path)
        profile.findViewById<View>(R.id.account_security_settings).performClick()
        assertEquals("/security_setting", activity.lastStarted()?.data?.path)

        val id = AuthManager.appInstanceId
        // Seeds an enabled push registration for this app instance, so the alert toggle has
        // something to switch off on the server.
        server.registrations[id] = BackendServer.Registration(AuthManager.token!!, "r", null, 0, id, "app", 1, "brand", true)
        profile.findViewById<View>(R.id.alert_button).performClick()
        // The local preference turns off at once; the default true applies only if the key was
        // never written.
        assertFalse(PrefsStore.getBoolean(activity.getString(R.string.preference_key_alert), true))
        // The server update is asynchronous; waitFor polls until the seeded registration is
        // disabled.
        waitFor { !server.registrations[id]!!.isEnabled }
        // A disabled row's switch stays as it is.
        val alert = profile.findViewById<SettingLayout>(R.id.alert_button).apply { isEnabled = false }
        alert.switchView!!.performClick()
        // With the row disabled, a click on its switch leaves it unchecked.
        assertFalse(alert.switchView!!.isChecked)

        profile.findViewById<View>(R.id.logout_layout).performClick()
        // Logout asks for confirmation, and the positive button confirms.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(AuthManager.isLoggedIn)
        assertEquals(LoginActivity::class.java.name, activity.lastStarted()?.component?.className)
        // The server side of logout is asynchronous and ends with no sessions left.
        waitFor { server.sessions.isEmpty() }
    }
}
