/*
 * Inflates the monitor's button row into itself and routes each button's click to a single
 * ButtonListener, which is set later through setCallback. The other methods change the row by view
 * id: they hide buttons, toggle each child's title and set a MonitorButton's checked state.
 */
package com.zaldabex.cpd.streaming

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.widget.MonitorButton

/**
 * The monitor's row of MonitorButtons, one per action. Mini mode shows the icons without titles.
 */
class MonitorButtonsLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface ButtonListener {
        fun onPauseClicked()
        fun onTalkClicked()
        fun onScreenClicked()
        fun onRecordClicked()
        fun onMoveClicked()
        fun onMuteClicked()
    }

    /**
     * Null until setCallback runs, so clicks before then are dropped by the safe call. There is
     * only one listener, and a later call replaces it.
     */
    private var callback: ButtonListener? = null

    init {
        // Passing this with attachToRoot true makes the inflated buttons direct children, which
        // setMiniMode iterates.
        LayoutInflater.from(context).inflate(R.layout.layout_monitor_buttons, this, true)
        findViewById<View>(R.id.pauseButton).setOnClickListener { callback?.onPauseClicked() }
        findViewById<View>(R.id.talkButton).setOnClickListener { callback?.onTalkClicked() }
        findViewById<View>(R.id.screenButton).setOnClickListener { callback?.onScreenClicked() }
        findViewById<View>(R.id.recordButton).setOnClickListener { callback?.onRecordClicked() }
        findViewById<View>(R.id.moveButton).setOnClickListener { callback?.onMoveClicked() }
        findViewById<View>(R.id.muteButton).setOnClickListener { callback?.onMuteClicked() }
    }

    fun setCallback(callback: ButtonListener) {
        this.callback = callback
    }

    fun setMiniMode(mini: Boolean) {
        for (i in 0 until childCount) {
            // Every direct child is expected to contain an R.id.title_view; mini true hides it and
            // false shows it.
            getChildAt(i).findViewById<View>(R.id.title_view).setVisible(!mini, true)
        }
    }

    /**
     * Ids must belong to views inside this row, and nothing in this class shows a hidden button
     * again.
     */
    fun hideButtons(vararg ids: Int) {
        ids.forEach { findViewById<View>(it).setVisible(false, true) }
    }

    /**
     * Runs on the calling thread, unlike setMuteButton, so it must be called from the main thread.
     */
    fun setRecordingState(id: Int, on: Boolean) {
        findViewById<MonitorButton>(id).checked = on
    }

    /**
     * May be called off the main thread, so the change is posted. The checked icon means sound on.
     */
    fun setMuteButton(muted: Boolean) {
        post { findViewById<MonitorButton>(R.id.muteButton).checked = !muted }
    }
}
