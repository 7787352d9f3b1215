/*
 * Shared gestures for the profile and unlock tests: drawing a pattern, reading the newest started
 * activity and pressing a dialog button.
 */
package com.zaldabex.cpd.profile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.MotionEvent
import com.zaldabex.cpd.widget.PatternAuthView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Drags a finger across grid points 0..8 (row by row) of a laid-out pattern view, then lifts it. */
fun PatternAuthView.draw(vararg points: Int) {
    // Cells are a third of the shorter side, and point p is touched at the centre of column p % 3,
    // row p / 3; with 300 px, point 5 is at (250, 150).
    val cell = minOf(measuredWidth, measuredHeight) / 3f
    fun touch(action: Int, p: Int) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, cell * (p % 3 + .5f), cell * (p / 3 + .5f), 0))
    touch(MotionEvent.ACTION_DOWN, points[0])
    points.forEach { touch(MotionEvent.ACTION_MOVE, it) }
    // Up is sent at the last point, so the drawing ends where it was last moved.
    touch(MotionEvent.ACTION_UP, points.last())
}


/** The last activity this one started since the previous call. */
fun Activity.lastStarted(): Intent? {
    var last: Intent? = null
    // Pops the shadow's queue until it is empty and keeps the final intent, or returns null if
    // nothing was started; the queue is emptied either way.
    while (true) last = shadowOf(this).nextStartedActivity ?: return last
}

/** Presses a button of the dialog shown last; AlertDialog delivers the click through the main looper. */
fun clickDialogButton(which: Int) {
    (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    ShadowLooper.idleMainLooper()
}
