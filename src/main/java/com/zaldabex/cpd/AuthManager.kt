/*
 * Keeps the signed-in session for the whole app. The token and user are loaded from PrefsStore
 * once, when the object is first touched, and each setter writes to preferences before it updates
 * memory, so the two stay in step. The pattern lock stores only an MD5 digest and checks a pattern
 * by comparing digests. The biometric and pattern switches also check device support and whether a
 * pattern is stored. Logout tells the server in the background, then clears the session fields,
 * the listed preference keys, image caches, web storage and cookies.
 */
package com.zaldabex.cpd

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.webkit.WebStorage
import com.zaldabex.cpd.activity.LoginActivity
import com.zaldabex.cpd.api.AppApiClient
import com.zaldabex.cpd.entity.DvtUser
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.Md5Hasher
import com.zaldabex.cpd.helper.PrefsStore
import com.zaldabex.cpd.web.WebViewManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.UUID

object AuthManager {

    @SuppressLint("StaticFieldLeak")
    private val fingerprintManager = FingerprintManagerCompat.from(App.instance)

    // Stored once per installation; generated on first access
    val appInstanceId: String by lazy {
        val existingId = PrefsStore.getString("application_instance_id", null)
        // An empty stored value counts as missing, so a new UUID is generated and overwrites it.
        if (!existingId.isNullOrEmpty()) {
            return@lazy existingId
        }
        val newId = UUID.randomUUID().toString()
        PrefsStore.setString("application_instance_id", newId)
        newId
    }
    private val brand = Build.BRAND
    private val gson = Gson()

    var token: String? = null
        private set
    var user: DvtUser? = null
        private set
    
    /**
     * Reads true only while the device supports fingerprint, so a stored true is ignored on
     * hardware without enrolled fingerprints. The setter stores the flag either way.
     */
    var biometricEnabled: Boolean
        get() = isFingerprintSupported(App.instance) && PrefsStore.getBoolean("biometric_enabled", false)
        set(value) = PrefsStore.setBoolean("biometric_enabled", value)

    /**
     * Also false when no pattern digest is stored, so turning the flag on before setPattern has no
     * visible effect.
     */
    var patternEnabled: Boolean
        get() = PrefsStore.getBoolean("pattern_enabled", false) && !PrefsStore.getString("pattern_value", null).isNullOrEmpty()
        set(value) = PrefsStore.setBoolean("pattern_enabled", value)

    // Wrong patterns in a row, kept across screens and restarts so the five-attempt limit holds.
    var patternFailures: Int
        get() = PrefsStore.getPreferences().getInt("pattern_failures", 0)
        set(value) = PrefsStore.getPreferences().edit().putInt("pattern_failures", value).apply()

    val isLoggedIn: Boolean
        get() = !token.isNullOrEmpty()
    val deviceBrand: String
        get() = brand
    val appKey: String
        get() = "YOUR_APP_KEY"

    /**
     * Runs on first access to the object. An empty stored user string, as setUser(null) writes,
     * leaves user null.
     */
    init {
        token = PrefsStore.getString("token", null)
        val userStr = PrefsStore.getString("dvtuser", null)
        if (userStr != null && userStr.isNotEmpty()) {
            user = gson.fromJson(userStr, DvtUser::class.java)
        }
    }

    fun setUser(value: DvtUser?) {
        // Null is stored as an empty string rather than removed, and init reads that back as no
        // user.
        PrefsStore.setString("dvtuser", if (value == null) "" else gson.toJson(value))
        user = value
    }

    fun setToken(newToken: String) {
        if (FileLogger.isEnabled()) {
            FileLogger.debug("AuthManager", "update token")
        }
        PrefsStore.setString("token", newToken)
        token = newToken
    }

    fun setPattern(pattern: String) {
        // Only the MD5 digest of the pattern string is kept, and checkPattern hashes its input the
        // same way before comparing.
        PrefsStore.setString("pattern_value", Md5Hasher.md5(pattern))
    }

    fun checkPattern(pattern: String?): Boolean {
        if (pattern == null) return false
        // If no digest is stored, the fallback false can never equal a hash string, so the check
        // returns false.
        val originalPattern = PrefsStore.getString("pattern_value", null) ?: false
        return originalPattern == Md5Hasher.md5(pattern)
    }

    fun openLogin(context: Context, isReset: Boolean) {
        val intent = LoginActivity.newIntent(context, null, isReset).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        context.startActivity(intent)
        // Closes the calling activity. The clear-task flags have already dropped the rest of its
        // back stack.
        if (context is Activity) context.finish()
    }

    fun isFingerprintSupported(context: Context): Boolean {
        // FingerprintManager exists from API 23 (M), so older devices always report no support.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.packageManager.hasSystemFeature("android.hardware.fingerprint") &&
                    fingerprintManager.isHardwareDetected &&
                    fingerprintManager.hasEnrolledFingerprints()
        } else {
            false
        }
    }

    fun logout() {
        if (FileLogger.isEnabled()) {
            FileLogger.debug("AuthManager", "logging out")
        }
        // Captured before the fields are cleared below, because the coroutine may run after token
        // is already null.
        val currentToken = token
        
        // The logoff call runs on GlobalScope and is not awaited. Local cleanup goes ahead at
        // once, and a failed call is only logged.
        GlobalScope.launch(CoroutineExceptionHandler { _, throwable ->
            if (FileLogger.isEnabled()) {
                FileLogger.error("AuthManager", "error on log off ${throwable.message}")
            }
        }) {
            AppApiClient.logoff(currentToken, appInstanceId)
        }

        token = null
        user = null

        // The pattern and biometric settings are removed too, so the next user starts with no lock
        // set up. appInstanceId is kept.
        val keysToRemove = listOf(
            "token",
            "dvtuser",
            "pattern_failures",
            "pattern_enabled",
            "biometric_enabled",
            "pattern_value"
        )
        
        PrefsStore.getPreferences().edit().apply {
            keysToRemove.forEach { remove(it) }
            apply()
        }

        Fresco.getImagePipeline().clearCaches()
        WebStorage.getInstance().deleteAllData()
        WebViewManager.clearCookies()
    }
}
