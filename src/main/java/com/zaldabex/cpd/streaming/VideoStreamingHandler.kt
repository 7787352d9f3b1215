/*
 * Main-looper Handler that turns player messages into screen changes on VideoStreamingActivity. It
 * logs every message when file logging is on, and it ignores codes other than play success and
 * play failure.
 */
package com.zaldabex.cpd.streaming

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.videogo.openapi.EZConstants
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.helper.FileLogger
import kotlinx.android.synthetic.main.activity_video_streaming.*
import java.lang.ref.WeakReference

/**
 * Receives the players' messages on the main thread. A started stream makes the screen ready for
 * commands; a failed one shows the error layout.
 */
class VideoStreamingHandler(activity: VideoStreamingActivity) : Handler(Looper.getMainLooper()) {
    /**
     * A weak reference keeps queued messages from holding a finished activity; once the activity
     * is collected, messages are dropped.
     */
    private val activityRef = WeakReference(activity)

    override fun handleMessage(msg: Message) {
        val activity = activityRef.get() ?: return
        if (FileLogger.isEnabled()) {
            FileLogger.info("VideoStreamingHandler", "player message ${msg.what}: ${msg.obj}")
        }
        when (msg.what) {
            // Success clears both the progress bar and any earlier error layout, so a retry after
            // a failure returns to a clean screen.
            EZConstants.MSG_PLAY_SUCCESS -> {
                activity.surfaceReady = true
                activity.progressBar.setVisible(false, true)
                activity.errorLayout.setVisible(false, true)
            }
            EZConstants.MSG_PLAY_FAIL -> activity.showError()
        }
    }
}
