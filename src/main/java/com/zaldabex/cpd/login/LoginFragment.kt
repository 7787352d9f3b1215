/*
 * Hosts the login web page and takes the user from a received token to the main screen. The title
 * bar's cloud config button opens a separate activity, and its result sets or clears the alternate
 * domains before control goes back to the cloud-or-login flow. When a token arrives, it is stored
 * and verified and push registration is refreshed; if fingerprint is supported, a dialog offers to
 * turn on biometrics. Every dialog branch, and both biometric success and failure, ends in
 * launchMainActivity. The dialog is kept in a field so it can be dismissed when the view is
 * destroyed.
 */
package com.zaldabex.cpd.login

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.CloudConfigHelper
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.CloudConfigActivity
import com.zaldabex.cpd.activity.SplashActivity
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.push.PushManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LoginFragment : BaseWebFragment() {

    /**
     * Holds the biometric offer dialog created in onToken so onDestroyView can dismiss it; it
     * stays null until that dialog is first shown.
     */
    private var dialog: Dialog? = null

    override fun shouldShowBackButton(): Boolean {
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleBar?.let { it.setShowCloudConfig(true) }
        (view.findViewById<TextView>(R.id.cloudConfigButton)).text = Configurations.getString("set")
    }

    override fun onCloudConfigClick() {
        runWithActivity {
            // The intent is built from the host activity but started from the fragment, so the
            // result goes to this fragment's onActivityResult.
            val intent = CloudConfigActivity.newIntent(this)
            // The request code must match the check in onActivityResult, otherwise the cloud
            // config result is ignored.
            this@LoginFragment.startActivityForResult(intent, SplashActivity.CLOUD_CONFIG_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SplashActivity.CLOUD_CONFIG_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val (status, domains) = CloudConfigHelper.parseDomains(data)
            // Only status 1 with non-null, valid domains is applied; any other outcome clears the
            // alternate domains, and openCloudOrLogin gets the same status either way.
            if (status == 1 && domains != null && domains.isValid()) {
                Configurations.updateAlternateDomains(domains)
            } else {
                Configurations.updateAlternateDomains(null)
            }
            runWithActivity {
                CloudConfigHelper.openCloudOrLogin(this, status)
            }
        }
    }

    override fun onBiometricSucceeded(requestCode: Int) {
        when (requestCode) {
            // Code 0 is the one the fingerprint dialog passes; any other code is ignored and
            // leaves the user on the login screen.
            0 -> {
                AuthManager.biometricEnabled = true
                launchMainActivity()
            }
        }
    }

    override fun onBiometricFailed(requestCode: Int) {
        super.onBiometricFailed(requestCode)
        // Failure still goes on to the main screen; biometricEnabled is not set on this path.
        launchMainActivity()
    }

    @Suppress("CheckResult")
    override fun onToken(token: String) {
        launch {
            AuthManager.setToken(token)
            viewModel?.verifyToken()

            // GlobalScope ties this refresh to no lifecycle, so it keeps running after
            // launchMainActivity finishes the activity.
            GlobalScope.launch { PushManager.updateAllChannelRegisterId() }

            runWithActivity {
                if (AuthManager.isFingerprintSupported(this)) {
                    this@LoginFragment.dialog = AlertDialog.Builder(this)
                            .setMessage(Configurations.getString("open_fingerprint_prompt", Configurations.getString("touch_id")))
                            .setCancelable(false)
                            .setPositiveButton(Configurations.getString("open_now"), DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                startBiometricForResult(0)
                            })
                            .setNegativeButton(Configurations.getString("cancel"), DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                launchMainActivity()
                            })
                            .show()
                } else {
                    FileLogger.warn("LoginFragment", "finger print unavailable")
                    launchMainActivity()
                }
            }
        }
    }

    // Opens the main screen and closes the current activity.
    private fun launchMainActivity() {
        runWithActivity {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onDestroyView() {
        // Dismissing before super prevents the dialog from outliving the view it was shown over.
        dialog?.dismiss()
        super.onDestroyView()
    }


}
