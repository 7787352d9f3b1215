/*
 * Shows a failure screen with three ways to recover: scanning a QR code, retrying, or opening
 * cloud configuration. Retry shows a progress dialog and launches requestConfigs in the activity's
 * MainScope. That coroutine fetches and applies UI configs if they are not ready, then sends the
 * user to login or to MainActivity, or leaves retry available, depending on login state and the
 * token check. The cloud configuration result comes back through onActivityResult, which stores or
 * clears alternate domains before handing off to CloudConfigHelper.
 */
package com.zaldabex.cpd.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.CloudConfigHelper
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.device.showProgressDialog
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.requestValidateToken
import com.zaldabex.cpd.network.ApiClient
import com.zaldabex.cpd.api.AppApiClient
import com.zaldabex.cpd.widget.NoNetworkView
import com.zaldabex.cpd.widget.ScanHintView
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_global_failure.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class GlobalFailureActivity : BaseActivity(), CoroutineScope by MainScope() {

    /**
     * Progress dialog from the latest retry. It is cancelled when requestConfigs completes or
     * fails, and in onDestroy.
     */
    private var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_global_failure)

        // initialize views
        failedLayout.setVisible(true, true)
        scanHintView.callback = object : ScanHintView.Callback {
            override fun onScanRequested() {
                startActivity(Intent(this@GlobalFailureActivity, QRScanActivity::class.java))
            }
        }
        noNetworkView.callback = object : NoNetworkView.RetryCallback {
            override fun onRetry() {
                // The dialog is assigned before requestConfigs starts, so the coroutine's
                // completion and error paths can cancel it. A new retry replaces the reference.
                dialog = showProgressDialog()
                requestConfigs()
            }
        }
        cloudConfigButton.setOnClickListener {
            startActivityForResult(CloudConfigActivity.newIntent(this), REQUEST_CODE_SET_CLOUD_CONFIG)
        }

        cloudConfigButton.text = Configurations.getString("set")
    }

    override fun onDestroy() {
        dialog?.cancel()
        // Cancels the MainScope, so an in-flight requestConfigs stops before it can touch views
        // after destroy.
        cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Ignores results from other request codes, cancelled results and results without data.
        if (requestCode != REQUEST_CODE_SET_CLOUD_CONFIG || resultCode != Activity.RESULT_OK || data == null) {
            return
        }

        val (cloudType, domains) = CloudConfigHelper.parseDomains(data)

        // Domains are kept only when the cloud type is 1 and they are valid. Otherwise they are
        // cleared so stale ones are not reused. openCloudOrLogin runs in both cases.
        if (cloudType == 1 &&
                domains != null && domains.isValid()) {
            Configurations.updateAlternateDomains(domains)
        } else {
            Configurations.updateAlternateDomains(null)
        }

        CloudConfigHelper.openCloudOrLogin(this, cloudType)
    }

    override fun shouldObserveGlobalEvents(): Boolean {
        return false
    }

    /**
     * The handler receives exceptions not caught inside the block, such as a failed config await.
     * It re-enables the retry button and cancels the dialog so the user can try again.
     */
    private fun requestConfigs() = launch(object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (FileLogger.isEnabled()) {
                FileLogger.error(TAG, "error on getting ui configs: $exception")
            }
            // handle exception
            noNetworkView.buttonEnabled = true
            dialog?.cancel()
        }
    }) {
        // ui initialization
        noNetworkView.buttonEnabled = false

        // Configs are fetched, persisted and applied only while not ready, so a retry after an
        // earlier success goes straight to the auth checks.
        if (!Configurations.isReady()) {
            val uiConfig = AppApiClient.getConfig().await()
            if (FileLogger.isEnabled()) {
                FileLogger.info(TAG, "got ui configs: $uiConfig")
            }
            Configurations.persistConfigs(uiConfig)
            Configurations.configure(uiConfig)
            ApiClient.init(this@GlobalFailureActivity)
        }

        // A user who is not logged in goes to login without any token check.
        if (!AuthManager.isLoggedIn) {
            AuthManager.openLogin(this@GlobalFailureActivity, false)
        } else {
            if (FileLogger.isEnabled()) {
                FileLogger.info(TAG, "checking token")
            }

            // Token request failures are caught here rather than by the context handler. The retry
            // button is re-enabled, and execution still reaches the dialog cancel at the end.
            try {
                val tokenValid = requestValidateToken()

                if (!tokenValid) {
                    if (FileLogger.isEnabled()) {
                        FileLogger.warn(TAG, "token invalid")
                    }
                    // Logs out before opening login, so the rejected session is not kept.
                    AuthManager.logout()
                    AuthManager.openLogin(this@GlobalFailureActivity, false)
                } else {
                    if (FileLogger.isEnabled()) {
                        FileLogger.info(TAG, "token ok")
                    }
                    navigateToMain()
                }
            } catch (e: Exception) {
                if (FileLogger.isEnabled()) {
                    FileLogger.warn(TAG, "token request failed")
                }
                noNetworkView.buttonEnabled = true
            }
        }

        // Reached on every path that does not throw out of the block, including after
        // navigateToMain.
        dialog?.cancel()
    }

    private fun navigateToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Removes the failure screen from the back stack once main is open.
        finish()
    }

    companion object {
        private const val TAG = "GlobalFailureActivity"
        /**
         * Matched in onActivityResult to recognise the cloud configuration result.
         */
        private const val REQUEST_CODE_SET_CLOUD_CONFIG = 600
    }
}
