/*
 * Handles failures of the config-loading coroutine in SplashActivity: it logs the exception when
 * file logging is on, then shows the failed layout and re-enables retry.
 */
package com.zaldabex.cpd.activity

import com.zaldabex.cpd.helper.FileLogger
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ConfigExceptionHandler(
        private val activity: SplashActivity)
    : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (FileLogger.isEnabled()) {
            FileLogger.error(SplashActivity.TAG, "error on getting ui configs: $exception")
        }
        activity.showFailedLayout()
        // Re-enabled here because requestConfigs disables the button at its start.
        activity.noNetworkView.buttonEnabled = true
    }
}
