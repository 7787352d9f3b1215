/*
 * Runs AuthActivity as the unlock screen for a logged-in user with a pattern lock, against a local
 * BackendServer that holds the session. open logs in, stores the pattern 0125, turns the lock on
 * and builds the activity. login returns the last started intent only when it targets
 * LoginActivity. The tests cover a short and a wrong drawing before the right one, and a
 * fingerprint result delivered after recreation. They also cover lock-out at the fifth wrong
 * drawing and the two ways out to login: forget pattern and switch account.
 */
package com.zaldabex.cpd.profile

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.AuthActivity
import com.zaldabex.cpd.activity.BiometricActivity
import com.zaldabex.cpd.activity.LoginActivity
import com.zaldabex.cpd.config.Backend
import com.zaldabex.cpd.waitFor
import com.zaldabex.cpd.widget.PatternAuthView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer

/** AuthActivity (LoginPatternFragment) as the splash opens it for a user with a pattern lock. */
@RunWith(RobolectricTestRunner::class)
class UnlockTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = Backend.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun open(): AuthActivity {
        // Each call logs in anew, so a test can open the screen again after the first one logged
        // out.
        AuthManager.setToken(Backend.loginToken())
        AuthManager.setPattern("0125")
        AuthManager.patternEnabled = true
        return Robolectric.buildActivity(AuthActivity::class.java).setup().get()
    }

    private fun AuthActivity.login() = lastStarted()?.takeIf { it.component?.className == LoginActivity::class.java.name }
    private val AuthActivity.pattern get() = findViewById<PatternAuthView>(R.id.pattern_view)
    private val AuthActivity.error get() = findViewById<TextView>(R.id.error_view).text.toString()

    @Test
    fun wrongCountShownThenRightOpensMain() {
        val activity = open()
        activity.pattern.draw(0, 1, 2)
        // A too-short drawing shows the length error and is not counted as a try.
        assertEquals("Connect at least 4 points", activity.error)
        activity.pattern.draw(3, 4, 5, 8)
        // One wrong drawing after the short one leaves four of five tries.
        assertEquals("Wrong pattern, 4 tries left", activity.error)
        activity.pattern.draw(0, 1, 2, 5)
        // The right pattern opens MainActivity and closes the unlock screen.
        assertEquals(MainActivity::class.java.name, activity.lastStarted()?.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fingerprintResultAfterRecreationOpensMain() {
        // No pattern is stored here; the fingerprint path only needs a session.
        AuthManager.setToken(Backend.loginToken())
        val controller = Robolectric.buildActivity(AuthActivity::class.java).setup()
        controller.get().findViewById<TextView>(R.id.biometric_view).performClick()
        // The request code is kept because the result must be delivered with it to the recreated
        // activity.
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(BiometricActivity::class.java.name, controller.get().lastStarted()?.component?.className)

        // Turned while the prompt is in front; the result reaches the new screen's fragment.
        controller.recreate()
        // RESULT_OK with the saved code must still reach the new fragment and open MainActivity.
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, controller.get().lastStarted()?.component?.className)
    }

    @Test
    fun lockOutAtFive() {
        val activity = open()
        // Four wrong drawings keep the session; the fifth ends it.
        repeat(4) { activity.pattern.draw(3, 4, 5, 8) }
        assertTrue(AuthManager.isLoggedIn)
        activity.pattern.draw(3, 4, 5, 8)
        assertFalse(AuthManager.isLoggedIn)
        // Lock-out opens login with the error tip flag set true.
        assertTrue(activity.login()!!.getBooleanExtra("EXTRA_KEY_SHOW_ERROR_TIP", false))
        // The server session is ended in the background; waitFor polls until none remain.
        waitFor { server.sessions.isEmpty() }
    }

    @Test
    fun forgetPatternAndSwitchAccountLogOutToLogin() {
        val forget = open()
        forget.findViewById<TextView>(R.id.forget_pattern).performClick()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(AuthManager.isLoggedIn)
        // A deliberate forget, confirmed in the dialog, opens login without the error tip extra.
        assertFalse(forget.login()!!.hasExtra("EXTRA_KEY_SHOW_ERROR_TIP"))

        val switch = open()
        switch.findViewById<TextView>(R.id.switch_account).performClick()
        // Switch account logs out at once, with no confirmation dialog.
        assertFalse(AuthManager.isLoggedIn)
        assertFalse(switch.login()!!.hasExtra("EXTRA_KEY_SHOW_ERROR_TIP"))
    }
}
