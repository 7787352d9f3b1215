/*
 * Runs a biometric prompt and reports the outcome to the caller as RESULT_OK or RESULT_CANCELED.
 * onCreate builds a BiometricHelper with a main-thread executor and the inner callback, then
 * starts authentication once, only when the activity is not being restored. Each callback switches
 * to the UI thread and hands off to a companion helper that sets the result and finishes. Tapping
 * the root view cancels the prompt, and enter and exit animations are suppressed.
 */
package com.zaldabex.cpd.activity

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.widget.FrameLayout
import com.cpd.dvt.dvtbiometric.biometric.BiometricHelper
import com.zaldabex.cpd.App
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.R
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.ToastUtil
import java.util.concurrent.Executor

class BiometricActivity : BaseActivity() {

    private var biometricPrompt: BiometricHelper? = null
    private var uiHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Runs the task inline when called on the main looper's thread and otherwise posts it to
     * uiHandler. A background thread without a looper gets null from myLooper(), so its tasks are
     * posted.
     */
    private val mainExecutor = Executor {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            it.run()
        } else {
            uiHandler.post(it)
        }
    }

    override fun supportsOrientationLock(): Boolean {
        // Orientation lock is turned off only on API 26 (O) and stays on for every other version.
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.O
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the entry transition is suppressed; finish() does the
        // same for the exit.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_biometric)
        applyStatusBar(false, ContextCompat.getColor(this, R.color.biometric_mask_color))

        findViewById<FrameLayout>(R.id.rootView).apply {
            setOnClickListener {
                biometricPrompt?.cancel()
            }
        }

        // On recreation biometricPrompt stays null, so no prompt is shown and tapping the root
        // does nothing.
        if (savedInstanceState == null) {
            if (FileLogger.isEnabled()) FileLogger.info("BiometricActivity", "promptBiometric, scheduleToIdleHandler: false")
            biometricPrompt = BiometricHelper(this, mainExecutor, BiometricAuthCallback())

            // Set dialog info
            val promptInfo: BiometricHelper.PromptInfo = BiometricHelper.PromptInfo.PromptInfoBuilder()
                .setTitle(Configurations.getString("bio_prompt_title"))
                .setDescription(Configurations.getString("bio_prompt_desc"))
                .setNegativeButtonText(Configurations.getString("bio_prompt_negative")).build()

            // Display biometric prompt dialog
            try {
                // If authenticate throws, the exception is printed and logged, and no result is
                // set here.
                biometricPrompt?.authenticate(promptInfo)
            } catch (e: Exception) {
                e.printStackTrace()
                if (FileLogger.isEnabled()) FileLogger.info("BiometricActivity", "promptBiometric error: $e")
            }
        }
    }


    companion object {

        /**
         * Every error path reports RESULT_CANCELED and finishes, whatever the error code.
         */
        private fun finishWithError(activity: BiometricActivity, cancelled: Boolean) {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }

        private fun finishSuccess(activity: BiometricActivity) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        private fun onFailedUi(activity: BiometricActivity) {

        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /** Authentication related methods */
    inner class BiometricAuthCallback : BiometricHelper.BiometricAuthListener() {

        /**
         * Called when authentication stops with an error.
         */
        override fun onAuthenticationError(errCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errCode, errString)
            // This warning is written without the isEnabled check that guards the other log calls.
            FileLogger.warn("BiometricActivity", "onAuthenticationError, $errCode, $errString")
            // The error text is shown in a toast through App.instance, so it does not depend on
            // this activity's window.
            ToastUtil.showText(App.instance, errString.toString())
            runOnUiThread {
                finishWithError(this@BiometricActivity, errCode == 13)
            }
        }

        /**
         * Called when a biometric is recognized.
         */
        override fun onAuthenticationSucceeded(result: BiometricHelper.AuthResult) {
            super.onAuthenticationSucceeded(result)
            if (FileLogger.isEnabled()) FileLogger.info("BiometricActivity", "onAuthenticationSucceeded: $result")
            runOnUiThread {
                finishSuccess(this@BiometricActivity)
            }
        }

        /**
         * Called when a biometric is not recognized.
         */
        override fun onAuthenticationFailed() {
            // An unrecognized biometric does not finish the activity.
            super.onAuthenticationFailed()
            if (FileLogger.isEnabled()) FileLogger.warn("BiometricActivity", "onAuthenticationFailed")
            runOnUiThread {
                onFailedUi(this@BiometricActivity)
            }
        }
    }
}
