/*
 * Adds script evaluation with a result callback and request-coded biometric prompts to BaseView.
 */
package com.zaldabex.cpd.view

/**
 * Dialog view
 */
interface DialogView: BaseView {
    fun evaluateJavascript(script: String, callback: ((String) -> Unit))
    fun startBiometricForResult(requestCode: Int)
}
