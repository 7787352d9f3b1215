/*
 * Startup checks run as suspend functions: load the remote config if it is not ready yet, then
 * decide whether the stored session survives. Failures are reported through EventPoster instead of
 * being thrown, so callers only see the resulting logout or global-failure events.
 */
package com.zaldabex.cpd.helper

import com.zaldabex.cpd.App
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.network.ApiClient
import com.zaldabex.cpd.api.AppApiClient
import com.zaldabex.cpd.entity.DvtUser

/**
 * Returns false without a network call when no token is stored. Otherwise it stores the returned
 * user only when the server marks the token valid, and it succeeds only if the response also
 * carries a token.
 */
suspend fun requestValidateToken(): Boolean {
    val token = AuthManager.token ?: return false
    val result = AppApiClient.verifyToken(token).await()
    if (!result.validity) return false
    // save user
    AuthManager.setUser(DvtUser.createFrom(result))
    return result.token != null
}

suspend fun requestConfigsCoroutine() {
    if (FileLogger.isEnabled()) FileLogger.info("Globals", "requestConfigsGlobal")
    // ===load config===
    if (!Configurations.isReady()) {
        try {
            val result = AppApiClient.getConfig().await()
            if (FileLogger.isEnabled()) FileLogger.info("Globals", "got ui configs")
            Configurations.persistConfigs(result)
            Configurations.configure(result)
            ApiClient.init(App.instance)
        } catch (e: Exception) {
            if (FileLogger.isEnabled()) FileLogger.info("Globals", "error on getting ui configs, about to logout")
            EventPoster.postShowGlobalFailed()
        }
    }
    // ===verify token===
    if (!AuthManager.isLoggedIn) {
        EventPoster.postLogout()
        return
    }
    if (FileLogger.isEnabled()) FileLogger.info("Globals", "checking token")
    try {
        val valid = requestValidateToken()
        if (!valid) {
            if (FileLogger.isEnabled()) FileLogger.warn("Globals", "token invalid")
            EventPoster.postLogout()
            return
        }
        if (FileLogger.isEnabled()) FileLogger.info("Globals", "token ok")
    } catch (e: Exception) {
        if (FileLogger.isEnabled()) FileLogger.warn("Globals", "token request failed")
        EventPoster.postShowGlobalFailed()
    }
}
