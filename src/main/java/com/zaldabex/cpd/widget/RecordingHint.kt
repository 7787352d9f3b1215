/*
 * Text view that shows a recording timer as HH:MM:SS and counts whole seconds in a coroutine
 * launched in the caller's scope. start shows the view and restarts the count from zero. stop
 * cancels the loop, keeps the elapsed time in lastDuration and hides the view.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.setVisible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RecordingHint(context: Context?, attrs: AttributeSet?): TextView(context, attrs) {
    private var timerJob: Job? = null
    private var elapsedMillis = 0L

    /**
     * Holds whole seconds in milliseconds, because elapsedMillis only ever grows in steps of 1000.
     */
    var lastDuration = 0L
        private set

    private fun updateText() {
        // For example, 3 725 000 ms splits into 1 h, 2 min and 5 s, shown as 01:02:05.
        val elapsedHours = elapsedMillis / (1000 * 60 * 60)
        val elapsedMinutes = elapsedMillis % (1000 * 60 * 60) / (1000 * 60)
        val elapsedSeconds = elapsedMillis % (1000 * 60 * 60) % (1000 * 60) / 1000
        text = context?.getString(R.string.hint_recording,
                String.format("%02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds))
    }

    private suspend fun updateLoop() {
        setVisible(true, true)

        elapsedMillis = 0
        updateText()
        delay(1000)

        // Runs until the job is cancelled. It counts delay steps rather than wall-clock time.
        while (true) {
            elapsedMillis += 1000
            updateText()
            delay(1000)
        }
    }

    /**
     * Shows the hint and counts from 00:00:00 in scope until stop().
     */
    fun start(scope: CoroutineScope) {
        timerJob?.cancel()
        timerJob = scope.launch { updateLoop() }
    }

    /**
     * Ends the count, keeps the counted time as lastDuration and hides the hint.
     */
    fun stop() {
        timerJob?.cancel()
        timerJob = null
        lastDuration = elapsedMillis
        setVisible(false, true)
    }
}
