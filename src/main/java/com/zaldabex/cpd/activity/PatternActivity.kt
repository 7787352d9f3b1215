/*
 * Drives a lock-pattern screen that either verifies the stored pattern or records a new one that
 * must be drawn twice. onCreate reads the step extra to choose the starting state. It then wires
 * the PatternAuthView callbacks to the static onPatternDrawn and onPatternFailed, which change the
 * activity's state, pattern and failure count. A successful check either finishes or switches to
 * STATE_SET, depending on the step. Setting keeps the first drawing and finishes only when a
 * second drawing equals it, saving it through AuthManager.
 */
package com.zaldabex.cpd.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.isPad
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.widget.CommonTitleBar
import com.zaldabex.cpd.widget.PatternAuthView
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class PatternActivity : BaseActivity(), CoroutineScope by MainScope() {

    companion object {
        /**
         * Builds the launch intent; a step of 0, which is also what a missing extra reads as,
         * makes onCreate finish at once.
         */
        fun createIntent(context: Context, step: Int): Intent {
            val intent = Intent(context, PatternActivity::class.java)
            intent.putExtra(EXTRA_STEP, step)
            return intent
        }

        @JvmStatic
        fun onPatternDrawn(activity: PatternActivity, drawnPattern: String) {
            if (FileLogger.isEnabled()) {
                FileLogger.info(TAG, "pattern result received")
            }
            when (activity.state) {
                STATE_CHECK_SET -> {
                    if (AuthManager.checkPattern(drawnPattern)) {
                        activity.failedAttempts = 0
                        // Bit 0 of the step means a new pattern is drawn after verification
                        if ((activity.step and 1) == 1) {
                            activity.state = STATE_SET
                            activity.findViewById<CommonTitleBar>(R.id.titleBar).title =
                                    Configurations.getString("draw_pattern")
                            // Clears the checked drawing; pattern is still null, so the next call
                            // takes the first-drawing branch.
                            activity.findViewById<PatternAuthView>(R.id.patternView).finishClear()
                            activity.showPrompt(VALIDATE_PATTERN_HINT)
                        } else {
                            activity.finishWithResult(null)
                        }
                        return
                    }
                    // Records that the login screen was opened, so no error text is shown on top
                    // of it.
                    var opened = false
                    // The count is kept in AuthManager.patternFailures through the delegate rather
                    // than in this instance, and only a correct pattern resets it.
                    activity.failedAttempts++
                    // Too many wrong patterns: log out and go back to the login screen
                    if (activity.failedAttempts == 5) {
                        AuthManager.logout()
                        AuthManager.openLogin(activity, true)
                        opened = true
                    }
                    if (!opened) {
                        // Shows the tries left; after the third miss, 5 - 3 = 2 goes into the
                        // pwd_error_prompt text.
                        activity.showError(Configurations.getString("pwd_error_prompt", (5 - activity.failedAttempts).toString()))
                    }
                }
                STATE_SET -> {
                    val pattern = activity.pattern
                    if (pattern != null) {
                        // Second drawing: it must equal the first; on a mismatch pattern is kept,
                        // so only the confirmation is redrawn.
                        if (pattern == drawnPattern) {
                            FileLogger.warn(TAG, "match!, setResultAndFinish")
                            activity.finishWithResult(activity.pattern!!)
                        } else {
                            FileLogger.warn(TAG, "not match")
                            activity.showPrompt(VALIDATE_PATTERN_AGAIN)
                        }
                    } else {
                        // First drawing: stored and the board cleared, then the prompt asks for it
                        // again.
                        FileLogger.warn(TAG, "draw first")
                        activity.findViewById<PatternAuthView>(R.id.patternView).finishClear()
                        activity.pattern = drawnPattern
                        activity.showPrompt(VALIDATE_PATTERN)
                    }
                }
            }
        }

        @JvmStatic
        fun onPatternFailed(activity: PatternActivity) {
            FileLogger.warn(TAG, "wrong count, state: ${activity.state}")
            activity.showError(Configurations.getString("points_required"))
        }

        private const val TAG = "PatternActivity"
        private const val EXTRA_STEP = "extra_step"

        private const val STATE_CHECK_SET = 100
        private const val STATE_SET = 200

        private const val VALIDATE_FIRST = 0
        private const val VALIDATE_PATTERN_HINT = 10
        private const val VALIDATE_PATTERN_ERROR = 11
        private const val VALIDATE_PATTERN_AGAIN = 12
        private const val VALIDATE_PATTERN = 13

        /**
         * Maps prompt codes to string keys for showPrompt; VALIDATE_FIRST has no entry.
         */
        private val messageKeys: Map<Int, String> = mapOf(
                VALIDATE_PATTERN_HINT to "draw_pattern_prompt",
                VALIDATE_PATTERN_ERROR to "points_required",
                VALIDATE_PATTERN_AGAIN to "draw_pattern_again_prompt",
                VALIDATE_PATTERN to "draw_pattern_again"
        )
    }

    /**
     * Stays -1 until onCreate picks STATE_CHECK_SET or STATE_SET.
     */
    private var state: Int = -1
    /**
     * First drawing while in STATE_SET, null until one is made.
     */
    private var pattern: String? = null
    private var failedAttempts by AuthManager::patternFailures
    private var step = 0
    private var promptCode = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Either layout must contain every view id looked up below.
        setContentView(if (isPad()) R.layout.activity_pattern_settings_pad else R.layout.activity_pattern_settings)
        val user = AuthManager.user
        if (user != null) {
            findViewById<SimpleDraweeView>(R.id.avatarView).setImageURI(user.avatar)
            val nameView = findViewById<TextView>(R.id.userNameView)
            nameView.text = user.userName
        }
        step = intent.getIntExtra(EXTRA_STEP, 0)
        // Steps 17 and 16 start by verifying the current pattern, any other step sets a new one
        when (step) {
            0 -> {
                finish()
                return
            }
            17 -> {
                state = STATE_CHECK_SET
            }
            16 -> {
                state = STATE_CHECK_SET
            }
            else -> {
                state = STATE_SET
            }
        }
        promptCode = if (state != STATE_CHECK_SET) VALIDATE_PATTERN_HINT else {
            VALIDATE_FIRST
        }
        if (state == STATE_CHECK_SET) {
            findViewById<CommonTitleBar>(R.id.titleBar).title = Configurations.getString("pattern_verification")
            val hintView = findViewById<TextView>(R.id.hintView)
            hintView.text = Configurations.getString("draw_original_pattern")
        } else {
            findViewById<CommonTitleBar>(R.id.titleBar).title = Configurations.getString("draw_pattern")
            val hintView = findViewById<TextView>(R.id.hintView)
            hintView.text = Configurations.getString("draw_pattern_prompt")
        }
        // The lambdas capture this activity, and the static handlers reach its private members
        // through it.
        findViewById<PatternAuthView>(R.id.patternView).onCompleted = { drawnPattern ->
            onPatternDrawn(this, drawnPattern)
        }
        findViewById<PatternAuthView>(R.id.patternView).onError = { _, _ ->
            onPatternFailed(this)
        }
    }

    /**
     * Writes into the same hint view the prompts use, in the alert colour, and flags the pattern
     * view before its delayed clear.
     */
    private fun showError(error: String) {
        val errorView = findViewById<TextView>(R.id.hintView)
        errorView.text = error
        findViewById<TextView>(R.id.hintView).setTextColor(ContextCompat.getColor(this, R.color.text_alert_color))
        findViewById<PatternAuthView>(R.id.patternView)?.markError(true)
        findViewById<PatternAuthView>(R.id.patternView).delayToClearAndInvalidate()
    }

    /**
     * Saves value only when it is not null, yet returns RESULT_OK either way, so a pure
     * verification also reports OK.
     */
    private fun finishWithResult(value: String?) {
        findViewById<PatternAuthView>(R.id.patternView).finishClear()
        if (value != null) {
            AuthManager.setPattern(value)
        }
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * code must be a key of messageKeys, because getValue throws NoSuchElementException otherwise;
     * the two error codes add the alert colour and error mark, and every other code uses the
     * normal colour.
     */
    private fun showPrompt(code: Int) {
        val messageView = findViewById<TextView>(R.id.hintView)
        messageView.text = Configurations.getString(messageKeys.getValue(code))
        when (code) {
            VALIDATE_PATTERN_ERROR -> {
                findViewById<TextView>(R.id.hintView).setTextColor(ContextCompat.getColor(this, R.color.text_alert_color))
                findViewById<PatternAuthView>(R.id.patternView).markError(true)
                findViewById<PatternAuthView>(R.id.patternView).delayToClearAndInvalidate()
            }
            VALIDATE_PATTERN_AGAIN -> {
                findViewById<TextView>(R.id.hintView).setTextColor(ContextCompat.getColor(this, R.color.text_alert_color))
                findViewById<PatternAuthView>(R.id.patternView).markError(true)
                findViewById<PatternAuthView>(R.id.patternView).delayToClearAndInvalidate()
            }
            else -> findViewById<TextView>(R.id.hintView).setTextColor(ContextCompat.getColor(this, R.color.text_little_little_dark_color))
        }
    }
}
