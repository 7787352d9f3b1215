/*
 * Runs the splash screen, which waits for privacy consent and then either shows a cached splash ad
 * or loads the UI configuration and checks the login before moving on. onResume drives the flow:
 * without consent it shows an agree/disagree dialog, and agreeing starts the bootstrap and calls
 * prepareSplash. prepareSplash takes the ad path only when a splash entry exists, its image URL is
 * cached and no ad has been tapped yet; otherwise requestConfigs fetches configs if needed, then
 * opens login or validates the token and calls goToNextScreen. requestConfigs runs in mainScope,
 * which onDestroy cancels, while the ad job runs in scope and is cancelled through splashJob. The
 * dialog field is shared by the consent dialog and the retry progress dialog.
 */
package com.zaldabex.cpd.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.support.constraint.ConstraintLayout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import com.zaldabex.cpd.AppBootstrap
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.CloudConfigHelper
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.PrivacyConsent
import com.zaldabex.cpd.R
import com.zaldabex.cpd.network.ApiClient
import com.zaldabex.cpd.api.AppApiClient
import com.zaldabex.cpd.device.isPad
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.device.showProgressDialog
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.IOUtils
import com.zaldabex.cpd.helper.RootCheck
import com.zaldabex.cpd.helper.launchBackgroundRequest
import com.zaldabex.cpd.helper.requestValidateToken
import com.zaldabex.cpd.widget.NoNetworkView
import com.zaldabex.cpd.widget.ScanHintView

import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class SplashActivity : BaseActivity(), CoroutineScope {
    /**
     * Backs coroutineContext, so launch calls on the activity, such as requestConfigs, run on the
     * main thread and are cancelled in onDestroy.
     */
    private val mainScope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    /**
     * Separate main-thread scope used for the splash ad job; that job is cancelled in onPause and
     * when the user skips the ad.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var webView: WebView
    /**
     * Holds either the privacy consent dialog or the progress dialog shown on retry; the consent
     * dialog is built only while this is null, and both click listeners reset it to null.
     */
    private var dialog: Dialog? = null
    private var splashJob: Job? = null
    /**
     * Set when the user taps the ad, so the next prepareSplash skips the ad path and goes through
     * requestConfigs instead of showing the ad again.
     */
    private var splashShown: Boolean = false

    /**
     * When RootCheck.isDeviceRooted() returns true, the process is killed on phones; pads carry on
     * with the normal startup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if(RootCheck.isDeviceRooted()) {
            FileLogger.error(TAG, "THE DEVICE HAS BEEN ROOTED, KILL ITSELF IF PHONE")
            //if device is pad, let's continue
            if(!isPad()) {
                Process.killProcess(Process.myPid())
                // Returning stops the rest of onCreate from running after the kill request.
                return
            }
        }

        //let's layout Top view accordingly base on device type
        if(isPad()) {
            topView.setActualImageResource(R.drawable.default_top_img_ipad)
            (topView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "2052:405"
            // Reassigning layoutParams to itself makes the view apply the dimensionRatio changed
            // on the line above; the phone branch does the same.
            topView.layoutParams = topView.layoutParams
        }
        else {
            topView.setActualImageResource(R.drawable.default_top_img)
            (topView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "750:347"
            topView.layoutParams = topView.layoutParams
        }

        scanHintView.callback = object : ScanHintView.Callback {
            override fun onScanRequested() {
                startActivity(Intent(this@SplashActivity, QRScanActivity::class.java))
            }
        }

        noNetworkView.callback = object: NoNetworkView.RetryCallback {
            override fun onRetry() {
                // Kept in dialog so requestConfigs can cancel it when it finishes and
                // showFailedLayout can cancel it on failure.
                dialog = showProgressDialog()
                requestConfigs()
            }
        }
        cloudConfigButton.setOnClickListener {
            startActivityForResult(CloudConfigActivity.newIntent(this), CLOUD_CONFIG_REQUEST_CODE)
        }
        cloudConfigButton.text = Configurations.getString("set")


        if (FileLogger.isEnabled()) {
            FileLogger.info(TAG, "is pad: ${isPad()}")
        }

        webView = WebView(this)
        // Marking splashShown before opening the link means the next onResume skips the ad and
        // calls requestConfigs.
        adLayout.onClickAd = { url, adLinkType ->
            splashShown = true
            openWebPage(url, adLinkType)
        }
        // Cancelling the pending job first keeps it from also navigating after displayAd.
        adLayout.onClickSkip = {
            splashJob?.cancel()
            goToNextScreen()
        }

    }

    private fun prepareSplash() {
        val splash = Configurations.configuration.splash
        val splashUrl = Configurations.getSplashImageUrl()
        // The ad path needs all three conditions; for example, a null splash entry hides the ad
        // layout and goes straight to requestConfigs.
        if (!splashShown && splash != null && !splashUrl.isNullOrEmpty()) {
            if (IOUtils.isCached(splashUrl)) {
                if (FileLogger.isEnabled()) {
                    FileLogger.info(TAG, "splash url is cached, displayAd $splashUrl")
                }
                // fire-and-forget request on GlobalScope with its own error handler
                launchBackgroundRequest()
                // Waits one second on the main thread, shows the ad, then navigates; prepareSplash
                // does not call requestConfigs on this path, and SplashExceptionHandler drops any
                // failure of this job.
                splashJob = scope.launch(SplashExceptionHandler()) {
                    delay(1000)
                    adLayout.displayAd(splash)
                    goToNextScreen()
                }
            } else {
                if (FileLogger.isEnabled()) {
                    FileLogger.info(TAG, "splash url is not cached, request configs $splashUrl")
                }
                requestConfigs()
            }
        } else {
            adLayout.setVisible(false, true)
            if (FileLogger.isEnabled()) {
                FileLogger.info(TAG, "splash url is empty, request configs")
            }
            requestConfigs()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops a pending ad job when the screen leaves the foreground; the next onResume calls
        // prepareSplash, which starts a new one.
        splashJob?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Consent is checked on every resume, so the splash flow starts again each time the
        // activity comes back to the front.
        if(PrivacyConsent.isAccepted) {
            prepareSplash()
        } else {
            // The null check keeps a second consent dialog from stacking on repeated resumes while
            // one is already showing.
            if (dialog == null) {
                val message = getString(R.string.splash_privacy)
                val linkText = getString(R.string.splash_privacy_link_text)
                // The span covers the first occurrence of the link text; for example, an
                // 8-character link text found at index 30 gives a span from 30 to 38.
                val start = message.indexOf(linkText)
                val end = start + linkText.length
                val spannableString = SpannableStringBuilder(message).apply {
                    setSpan(PrivacyLinkSpan(this@SplashActivity, start, end), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                val messageView = TextView(this, null).apply {
                    text = spannableString
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.privacy_text_size))
                    // LinkMovementMethod lets taps on the ClickableSpan reach
                    // PrivacyLinkSpan.onClick.
                    movementMethod = LinkMovementMethod.getInstance()
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    val padding = resources.getDimensionPixelSize(R.dimen.privacy_padding)
                    setPadding(padding, padding, padding, padding)
                }
                dialog = AlertDialog.Builder(this)
                        .setView(messageView)
                        .setNegativeButton(R.string.spalsh_disagree, DisagreeClickListener(this))
                        .setPositiveButton(R.string.spalsh_agree, AgreeClickListener(this))
                        .show()
            }
        }
    }

    override fun onDestroy() {
        // Cancels any open dialog so it does not outlive the activity, then releases the WebView
        // and cancels the coroutines started in mainScope.
        dialog?.cancel()
        webView.destroy()
        mainScope.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CLOUD_CONFIG_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val (cloudType, domains) = CloudConfigHelper.parseDomains(data)
            // Domains are kept only for cloud type 1 with valid domains. Any other outcome clears
            // them, and the next step still runs.
            if (cloudType == 1 && domains != null && domains.isValid()) {
                Configurations.updateAlternateDomains(domains)
            } else {
                Configurations.updateAlternateDomains(null)
            }
            CloudConfigHelper.openCloudOrLogin(this, cloudType)
        }
    }

    /**
     * Launched in mainScope with ConfigExceptionHandler, which handles any failure not caught
     * below, such as a failed getConfig; the retry button stays disabled until a failure
     * re-enables it.
     */
    private fun requestConfigs() = launch(ConfigExceptionHandler(this)) {
        noNetworkView.buttonEnabled = false
        delay(1000)

        // Configs are fetched only when Configurations reports not ready, and are then persisted,
        // applied and followed by ApiClient.init, in that order.
        if (!Configurations.isReady()) {
            val appConfiguration = AppApiClient.getConfig().await()
            if (FileLogger.isEnabled()) {
                FileLogger.info(TAG, "got ui configs: $appConfiguration")
            }
            Configurations.persistConfigs(appConfiguration)
            Configurations.configure(appConfiguration)

            ApiClient.init(this@SplashActivity)
        }
        // Without a login the user goes to the login screen; otherwise the token is validated, and
        // an invalid one is cleared by logout before login opens.
        if (!AuthManager.isLoggedIn) {
            AuthManager.openLogin(this@SplashActivity, false)
        } else {
            // validate token
            if (FileLogger.isEnabled()) {
                FileLogger.info(TAG, "checking token")
            }
            // A failed validation request is caught here, so it shows the failed layout directly
            // and never reaches ConfigExceptionHandler.
            try {
                val isValid = requestValidateToken()
                if (isValid) {
                    if (FileLogger.isEnabled()) {
                        FileLogger.info(TAG, "token ok")
                    }
                    goToNextScreen()
                } else {
                    if (FileLogger.isEnabled()) {
                        FileLogger.warn(TAG, "token invalid")
                    }
                    AuthManager.logout()
                    AuthManager.openLogin(this@SplashActivity, false)
                }
            } catch (e: Exception) {
                if (FileLogger.isEnabled()) {
                    FileLogger.warn(TAG, "token request failed")
                }
                showFailedLayout()
                noNetworkView.buttonEnabled = true
            }
        }
        // Closes the retry progress dialog, if any, once the login or token step is done; on a
        // token failure showFailedLayout has already cancelled it.
        dialog?.cancel()
    }

    private fun goToNextScreen() {
        // Either lock option sends the user to AuthActivity first; only with both off does the app
        // open MainActivity directly.
        if (AuthManager.biometricEnabled || AuthManager.patternEnabled) {
            navigateTo(AuthActivity::class.java)
        } else {
            navigateTo(MainActivity::class.java)
        }
    }

    private fun navigateTo(type: Class<*>) {
        startActivity(Intent(this, type))
        // finish removes the splash from the back stack, so going back from the next screen does
        // not return here.
        finish()
    }

    override fun onBackPressed() {
        if (!scope.isActive) {
            super.onBackPressed()
        }
    }

    override fun shouldObserveGlobalEvents(): Boolean {
        return false
    }

    /**
     * Internal so ConfigExceptionHandler can call it; it cancels the progress dialog before
     * revealing failedLayout.
     */
    internal fun showFailedLayout() {
        dialog?.cancel()
        failedLayout.visibility = View.VISIBLE
    }

    private fun exitApp() {
        // Kills the process instead of finishing the activity; it is reached when the user
        // declines the privacy terms.
        Process.killProcess(Process.myPid())
    }

    override fun isTranslucentStatusBar(): Boolean {
        return true
    }

    private fun openWebPage(url: String, linkType: Int) {
        startActivity(WebActivity.createIntent(this, linkType).setData(Uri.parse(url)))
    }

    private fun openPrivacyPolicy() {
        startActivity(Intent(this@SplashActivity, PrivacyActivity::class.java))
    }

    /**
     * Any tap inside the span opens PrivacyActivity through the owning activity.
     */
    private class PrivacyLinkSpan(private val activity: SplashActivity, private val start: Int, private val end: Int) : ClickableSpan() {

        override fun onClick(widget: View) {
            activity.openPrivacyPolicy()
        }

    }

    private class DisagreeClickListener(private val activity: SplashActivity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            // Clears the activity's reference so it does not point at a dismissed dialog, as
            // AgreeClickListener also does.
            activity.dialog = null
            activity.exitApp()
        }
    }

    private class AgreeClickListener(private val activity: SplashActivity) : DialogInterface.OnClickListener {
        /**
         * Consent is recorded before the bootstrap starts, so later resumes take the prepareSplash
         * branch; prepareSplash is then called directly, without waiting for another resume.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            activity.dialog = null
            PrivacyConsent.accept()
            AppBootstrap.start(activity, false)
            activity.prepareSplash()
        }
    }

    companion object {
        internal const val TAG = "SplashActivity"

        /**
         * Matched in onActivityResult against the result returned by CloudConfigActivity.
         */
        const val CLOUD_CONFIG_REQUEST_CODE = 600
    }

}
