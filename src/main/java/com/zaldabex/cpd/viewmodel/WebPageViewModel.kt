/*
 * Runs a biometric check for a web page. handleBiometricAuthCoroutine fetches a verification code
 * by id and keeps it in token. It then asks the DialogView listener to start a biometric prompt
 * with request code 101. handleBiometricAuth later takes the outcome and sends either the kept
 * code or a failure back to the page as a JavaScript call. Each error path along the way reports
 * failure to the page. verifyToken separately refreshes the AuthManager user from the stored token
 * and only logs its errors.
 */
package com.zaldabex.cpd.viewmodel

import android.app.Application
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.api.AppApiClient
import com.zaldabex.cpd.entity.DvtUser
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.buildWindowCall
import com.zaldabex.cpd.view.DialogView
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class WebPageViewModel(app: Application) : BaseViewModel(app), CoroutineScope by
MainScope() {

    /**
     * Holds the code from the last handleBiometricAuthCoroutine run. handleBiometricAuth reads it
     * after the prompt, so that order of calls is required.
     */
    private var token: String? = null
    var listener: DialogView? = null

    fun handleBiometricAuth(success: Boolean) {
        if (success) {
            // A successful prompt with no stored code still reports failure.
            if (!token.isNullOrEmpty()) {
                sendAuthResult(token)
            } else {
                sendAuthResult(null)
            }
        } else {
            sendAuthResult(null)
        }
    }

    // Passes the biometric result and the verified code to the page script
    private fun sendAuthResult(token: String?) {
        // With token "abc" the argument is biometricAuthResult(true, "abc"). With null it becomes
        // biometricAuthResult(false, "null"), because string concatenation turns null into the
        // text null.
        val script = buildWindowCall(
            "biometricAuthResult(" + (if (token == null) "false" else "true") + ", \"" + token + "\")"
        )
        // The callback only logs the value the script returns.
        listener?.evaluateJavascript(script) { result ->
            if (FileLogger.isEnabled()) {
                FileLogger.info(
                    "WebPageViewModel", "evaluateJavascript, $script, result is $result"
                )
            }
        }
    }

    /**
     * Any exception, including one from a null token, is logged and turned into null. Callers
     * therefore see failure only as a null return.
     */
    internal suspend fun getCodeById(codeId: String): String? {
        try {
            val accessToken = AuthManager.token
            val verCode =
                AppApiClient.getVerCode(accessToken!!, codeId, AuthManager.appInstanceId)
                    .await()
            return verCode.verCode
        } catch (e: Exception) {
            if (FileLogger.isEnabled()) {
                FileLogger.warn("WebPageViewModel", "Error on getting code by id : $e")
            }
        }
        return null
    }

    fun handleBiometricAuthCoroutine(codeId: String) {
        // If anything in this block throws, the handler sends a false result so the page still
        // gets an answer.
        launch(BiometricExceptionHandler(CoroutineExceptionHandler.Key, this)) {
            if (FileLogger.isEnabled()) {
                FileLogger.warn("WebPageViewModel", "getting code by id $codeId")
            }
            val code = getCodeById(codeId)
            // Kept so that handleBiometricAuth can send it after the prompt reports back.
            token = code
            if (token == null) {
                if (FileLogger.isEnabled()) {
                    FileLogger.warn("WebPageViewModel", "Verified code is null")
                }
                sendAuthResult(null)
            } else {
                if (FileLogger.isEnabled()) {
                    FileLogger.info("WebPageViewModel", "Verified code received")
                }
                listener?.startBiometricForResult(101)
            }
        }
    }

    fun verifyToken() {
        // Failures here are only logged, and the stored user is left as it was.
        launch(VerifyTokenExceptionHandler(CoroutineExceptionHandler.Key)) {
            val token = AuthManager.token
            if (token == null) {
                if (FileLogger.isEnabled()) {
                    FileLogger.warn("WebPageViewModel", "token is null")
                }
                return@launch
            }
            if (FileLogger.isEnabled()) {
                FileLogger.info("WebPageViewModel", "verifying token")
            }
            val result = AppApiClient.verifyToken(token).await()
            // The verify response is converted into a DvtUser and stored through AuthManager.
            AuthManager.setUser(DvtUser.createFrom(result))
            if (FileLogger.isEnabled()) {
                FileLogger.info("WebPageViewModel", "verifying token, result: $result")
            }
        }
    }

    /**
     * Built with CoroutineExceptionHandler.Key so the coroutine context finds it as the exception
     * handler. It only logs.
     */
    class VerifyTokenExceptionHandler(
        key: CoroutineContext.Key<*>
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (FileLogger.isEnabled()) {
                FileLogger.warn("WebPageViewModel", "verify token error, $exception")
            }
        }

    }

    /**
     * Works like VerifyTokenExceptionHandler, but it also reports a failed biometric attempt to
     * the page through the owning model.
     */
    class BiometricExceptionHandler(
        key: CoroutineContext.Key<*>,
        private val model: WebPageViewModel
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (FileLogger.isEnabled()) {
                FileLogger.warn("WebPageViewModel", "handleBiometricAuth error, $exception")
            }
            model.sendAuthResult(null)
        }

    }
}
