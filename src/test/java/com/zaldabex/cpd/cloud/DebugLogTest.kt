/*
 * Robolectric tests for DebugActivity and the log file that FileLogger names. With a file, its
 * text appears and the email button sends it through a chooser that wraps an ACTION_SEND. Without
 * one, a toast appears and the button gets no listener.
 */
package com.zaldabex.cpd.cloud

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.DebugActivity
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The debug screen shows the log file and mails it. */
@RunWith(RobolectricTestRunner::class)
class DebugLogTest {

    @Test
    fun logFileIsShownAndMailed() {
        // The file is written before the activity starts, because the screen reads it during
        // setup.
        FileLogger.getLogFile(RuntimeEnvironment.getApplication()).writeText("==INFO== started\n")
        val activity = buildActivity(DebugActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.debugTextView)
        // Polls because the text may still be unset when setup returns.
        waitFor { text.text.toString() == "==INFO== started\n" }

        activity.findViewById<Button>(R.id.emailButton).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The mail intent sits inside the chooser as its EXTRA_INTENT.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The mail body is the file's full text, unchanged.
        assertEquals("==INFO== started\n", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
    }

    @Test
    fun withoutLogFileToastShowsAndButtonIsInert() {
        // No log file is written first, so the activity takes its missing-file branch.
        val activity = buildActivity(DebugActivity::class.java).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "File not exists" }

        val button = activity.findViewById<Button>(R.id.emailButton)
        // With no listener, performClick starts nothing, which the null next-started activity
        // confirms.
        assertFalse(button.hasOnClickListeners())
        button.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
