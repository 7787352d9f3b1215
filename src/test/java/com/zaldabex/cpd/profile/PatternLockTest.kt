/*
 * Drives PatternActivity through the step values ProfileFragment passes: 1 sets a new pattern, 16
 * verifies the current one and 17 changes it. draw gestures are recorded as the digits of the grid
 * points in visiting order, so 0, 1, 2, 5 stores 0125. Setting needs two matching drawings, and a
 * mismatch asks again. Wrong attempts are counted in AuthManager across screens. The fifth wrong
 * attempt logs the user out, clears the pattern and opens LoginActivity.
 */
package com.zaldabex.cpd.profile

import android.app.Activity
import android.widget.TextView
import com.zaldabex.cpd.App
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.LoginActivity
import com.zaldabex.cpd.activity.PatternActivity
import com.zaldabex.cpd.widget.PatternAuthView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** PatternActivity as ProfileFragment starts it (step 1 set, 16 verify, 17 change). */
@RunWith(RobolectricTestRunner::class)
class PatternLockTest {

    private fun open(step: Int) = Robolectric.buildActivity(PatternActivity::class.java, PatternActivity.createIntent(App.instance, step)).setup().get()
    private val Activity.pattern get() = findViewById<PatternAuthView>(R.id.patternView)
    private val Activity.hint get() = findViewById<TextView>(R.id.hintView).text.toString()

    @Test
    fun drawTwiceToSet() {
        val activity = open(1)
        activity.pattern.draw(0, 1, 2, 5)
        assertEquals("Draw the pattern again", activity.hint)
        activity.pattern.draw(0, 1, 2, 4)
        assertEquals("Patterns do not match, draw again", activity.hint)
        activity.pattern.draw(0, 1, 2, 5)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // The confirmed pattern is saved as the digit string of its points.
        assertTrue(AuthManager.checkPattern("0125"))
    }

    @Test
    fun verifyOldThenFiveWrongLogOutToLogin() {
        AuthManager.setToken("token")
        AuthManager.setPattern("0125")
        val verify = open(16)
        verify.pattern.draw(0, 1, 2, 5)
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)

        // Two wrong drawings on two separate screens count toward the same limit.
        repeat(2) { open(17).pattern.draw(3, 4, 5, 8) }
        // The count outlives the screen: a reopened one goes on from it.
        val change = open(17)
        repeat(2) { change.pattern.draw(3, 4, 5, 8) }
        // Two more make four wrong in all, leaving one of five.
        assertEquals("Wrong pattern, 1 tries left", change.hint)
        assertTrue(AuthManager.isLoggedIn)
        change.pattern.draw(3, 4, 5, 8)

        // The fifth wrong drawing ends the session and clears the stored pattern.
        assertFalse(AuthManager.isLoggedIn)
        assertFalse(AuthManager.checkPattern("0125"))
        assertEquals(LoginActivity::class.java.name, change.lastStarted()?.component?.className)
        assertTrue(change.isFinishing)
    }

    @Test
    fun patternRules() {
        val activity = open(1)
        val results = mutableListOf<String>()
        // Collects every completed drawing in order.
        activity.pattern.onCompleted = { results.add(it) }

        // Too few points is an error and completes nothing.
        activity.pattern.draw(0, 1, 2)
        assertEquals("Connect at least 4 points", activity.hint)
        // Passing over a point between two corners or two opposite sides takes it too; a point is taken once.
        activity.pattern.draw(0, 2, 8, 6)
        // 1 to 7 passes the centre 4, and 3 to 5 would pass 4 again but it is already taken, so
        // the result is 14735.
        activity.pattern.draw(1, 7, 3, 5)
        // 0 to 5 is a knight's move with no point on the line between them, then 5, 4, 3 are
        // neighbours, giving 0543.
        activity.pattern.draw(0, 5, 4, 3)
        // Only three entries, because the three-point drawing above completed nothing.
        assertEquals(listOf("0125876", "14735", "0543"), results)
    }
}
