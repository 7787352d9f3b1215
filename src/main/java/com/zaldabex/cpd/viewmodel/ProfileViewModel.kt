/*
 * Backs a profile screen that uses the shared AuthManager state. It flips the local pattern flag,
 * clears the WebView cache, and reloads the account with the stored token, passing the result to
 * AuthManager and the DataView listener. It also sends the notification setting to the server in a
 * coroutine on MainScope, and file logging records that call's start, success or failure. Every
 * network path reads AuthManager.token with !!, so a missing token surfaces as an exception.
 */
package com.zaldabex.cpd.viewmodel

import android.app.Application
import android.webkit.WebView
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.api.AppApiClient
import com.zaldabex.cpd.api.NotificationApiClient
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.view.DataView
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Coroutines started with launch here run on MainScope, which uses the main dispatcher.
 */
class ProfileViewModel(app: Application) : BaseViewModel(app), CoroutineScope by MainScope() {

    var listener: DataView? = null

    fun updateStatus(value: Boolean) {
        AuthManager.patternEnabled = value
        // Only enabling shows a toast. Disabling changes the flag without any message.
        if (value) {
            listener?.showToast(Configurations.getString("succeeded"))
        }
    }

    fun clearCache(){
        // A temporary WebView is created just to reach clearCache. Passing true also removes the
        // cached files on disk.
        WebView(getApplication<Application>(), null).clearCache(true)
    }

    /**
     * This function suspends, so the caller supplies the coroutine. A null token or a failed
     * request throws to that caller, because nothing is caught here.
     */
    suspend fun updateProfile() {
        val accessToken = AuthManager.token
        val account = AppApiClient.getAccountInfo(accessToken!!).await()
        AuthManager.setUser(account)
        listener?.showUser(account)
    }

    fun updateRemoteStatus(value: Boolean) {
        // Any failure, including a null token, ends up in this handler. The handler only logs when
        // file logging is on, and nothing is retried.
        launch(CoroutineExceptionHandler { _, exception ->
            if (FileLogger.isEnabled()) {
                FileLogger.error("ProfileViewModel", "error on updateRemoteStatus to $value: $exception")
            }
        }) {
            if (FileLogger.isEnabled()) {
                FileLogger.info("ProfileViewModel", "updateRemoteStatus: $value")
            }
            val accessToken = AuthManager.token
            NotificationApiClient.setNotification(
                accessToken!!,
                value,
                AuthManager.appInstanceId
            ).await()
            if (FileLogger.isEnabled()) {
                FileLogger.info("ProfileViewModel", "updateRemoteStatus ok: $value")
            }
        }
    }
}
