/*
 * Provides a push-to-talk bar. Holding the talk button past the long-press timeout puts it in its
 * selected, release-to-stop state and reports true; lifting the finger resets it and reports
 * false. The close button and notifyClose both report onCloseClick. Every event goes to the single
 * callback field, which may be null.
 */
package com.zaldabex.cpd.widget

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.TextView
import com.zaldabex.cpd.R

@SuppressLint("ClickableViewAccessibility")
class TalkingView(context: Context?, set: AttributeSet?) : LinearLayout(context, set) {

    var callback: TalkingCallback? = null

    private val handler: Handler
    private val talkButton: TextView
    private val closeButton: View

    init {
        // Uses the main looper, so the delayed start runs on the UI thread where the button is
        // updated.
        handler = Handler(Looper.getMainLooper())

        LayoutInflater.from(context).inflate(R.layout.layout_talking_view, this, true)
        talkButton = findViewById(R.id.talkingButton)
        closeButton = findViewById(R.id.closeButton)

        closeButton.setOnClickListener { notifyClose() }

        // Talking starts only once the finger has stayed down for the long-press timeout. Lifting
        // or a cancelled gesture earlier cancels the pending start but still reports false.
        // Returning true consumes every event, so the button's own click handling never runs.
        talkButton.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                // Each ACTION_DOWN posts its own delayed start.
                MotionEvent.ACTION_DOWN -> handler.postDelayed({
                    talkButton.isSelected = true
                    talkButton.text = context?.getString(R.string.release_to_stop)
                    callback?.onTalkingChanged(true)
                }, longPressTimeout)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    talkButton.isSelected = false
                    talkButton.text = context?.getString(R.string.press_to_talk)
                    // Removes every pending post on this handler, which here can only be the
                    // delayed start.
                    handler.removeCallbacksAndMessages(null)
                    callback?.onTalkingChanged(false)
                }
            }
            true
        }
    }

    fun notifyClose() {
        callback?.onCloseClick()
    }

    interface TalkingCallback {
        fun onCloseClick()
        fun onTalkingChanged(activated: Boolean)
    }

    companion object {
        /**
         * Read once when the class loads and shared by all instances.
         */
        private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
    }
}
