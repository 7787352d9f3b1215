// Stand-in for the maker's biometric module (com.cpd.dvt.dvtbiometric, not served): a prompt dialog over the
// platform fingerprint API (FingerprintManagerCompat), with only the members BiometricActivity calls.
package com.cpd.dvt.dvtbiometric.biometric

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.os.CancellationSignal
import java.util.concurrent.Executor

class BiometricHelper(private val activity: Activity, private val executor: Executor, private val listener: BiometricAuthListener) {

    private var signal: CancellationSignal? = null
    private var dialog: Dialog? = null
    private var negativeText: CharSequence = ""

    /** Shows the prompt and listens for a fingerprint until one is accepted, an error ends it, or it is cancelled. */
    fun authenticate(info: PromptInfo) {
        val s = CancellationSignal()
        signal = s
        negativeText = info.negativeButtonText ?: ""
        dialog = AlertDialog.Builder(activity)
            .setTitle(info.title)
            .setMessage(info.description)
            .setNegativeButton(info.negativeButtonText) { _, _ -> stop(ERROR_NEGATIVE_BUTTON) }
            .setOnCancelListener { stop(ERROR_USER_CANCELED) }
            .show()
        FingerprintManagerCompat.from(activity).authenticate(null, 0, s, object : FingerprintManagerCompat.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
                if (end(s)) executor.execute { listener.onAuthenticationSucceeded(AuthResult(result.cryptoObject)) }
            }

            override fun onAuthenticationFailed() {
                if (signal === s) executor.execute { listener.onAuthenticationFailed() }
            }

            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
                if (end(s)) executor.execute { listener.onAuthenticationError(errMsgId, errString) }
            }
        }, null)
    }

    fun cancel() = stop(ERROR_CANCELED)

    /** Ends a running prompt from this side; the listener gets the code with the negative button's text. */
    private fun stop(code: Int) {
        val s = signal ?: return
        end(s)
        s.cancel()
        executor.execute { listener.onAuthenticationError(code, negativeText) }
    }

    /** Ends the prompt that s started; false when it has already ended, so late platform callbacks are dropped. */
    private fun end(s: CancellationSignal): Boolean {
        if (signal !== s) return false
        signal = null
        dialog?.dismiss()
        return true
    }

    class PromptInfo private constructor(val title: CharSequence?, val description: CharSequence?, val negativeButtonText: CharSequence?) {

        class PromptInfoBuilder {
            private var title: CharSequence? = null
            private var description: CharSequence? = null
            private var negativeButtonText: CharSequence? = null

            fun setTitle(title: CharSequence) = apply { this.title = title }
            fun setDescription(description: CharSequence) = apply { this.description = description }
            fun setNegativeButtonText(text: CharSequence) = apply { negativeButtonText = text }
            fun build() = PromptInfo(title, description, negativeButtonText)
        }
    }

    class AuthResult(val cryptoObject: FingerprintManagerCompat.CryptoObject?)

    abstract class BiometricAuthListener {
        open fun onAuthenticationError(errCode: Int, errString: CharSequence) {}
        open fun onAuthenticationSucceeded(result: AuthResult) {}
        open fun onAuthenticationFailed() {}
    }

    companion object {
        // Codes as the platform's biometric prompt numbers them.
        const val ERROR_CANCELED = 5
        const val ERROR_USER_CANCELED = 10
        const val ERROR_NEGATIVE_BUTTON = 13
    }
}
