/*
 * Routes a deep-link intent without showing any layout. Logged-in users get MainActivity with the
 * URI host as the selected tab. Other users go to SplashActivity after the host is posted as a
 * tab-select event. Transitions are zeroed on entry and in finish.
 */
package com.zaldabex.cpd.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.helper.EventPoster
import com.zaldabex.cpd.helper.FileLogger

class JumpBoardActivity : BaseActivity() {

    override fun supportsOrientationLock(): Boolean {
        // Reports orientation lock as unsupported only on API 26.
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.O
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)

        FileLogger.warn(TAG, "on create, intent is $intent")

        if (AuthManager.isLoggedIn) {
            if (FileLogger.isEnabled()) {
                FileLogger.info(TAG, "verified, finish")
            }
            intent.data?.let { uri ->
                val host = uri.host ?: ""

                // Only "alert" and "profile" open a tab. Any other host, or a missing data URI,
                // just finishes without starting MainActivity.
                if (host in validHosts) {
                    Intent(this, MainActivity::class.java).apply {
                        putExtra("selected_tab_id", host)
                    }.let {
                        startActivity(it)
                    }
                }
            }

            finish()
            return
        }

        if (FileLogger.isEnabled()) {
            FileLogger.info(TAG, "not verified, go to splash")
        }

        intent.data?.let { uri ->
            val host = uri.host?: ""

            if (host in validHosts) {
                // Posted as an event rather than an extra, since only SplashActivity is started
                // here.
                EventPoster.postTabSelect(host)
            }
        }

        Intent(this, SplashActivity::class.java)
                .let {
                    startActivity(it)
                }

        finish()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val TAG = "JumpBoardActivity"

        private val validHosts = listOf("alert", "profile")
    }
}
