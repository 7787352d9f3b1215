/*
 * Hosts a LoginFragment that loads a login URL. On first creation, the URL comes from the
 * "url_to_override" extra or from the configured login path, with domain params appended when
 * alternate domains are set. The activity finishes if no URL is found. newIntent builds the intent
 * carrying the override URL and an error-tip flag. When the flag is set, a pattern-expired dialog
 * is shown, which onDestroy cancels.
 */
package com.zaldabex.cpd.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.zaldabex.cpd.CloudConfigHelper
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.R
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.login.BaseWebFragment
import com.zaldabex.cpd.login.LoginFragment

class LoginActivity : BaseActivity() {

    private var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // Only on first creation. On recreation the fragment manager restores the fragment, so
        // adding it again would duplicate it.
        if (savedInstanceState == null) {
            val loginPath = Configurations.configuration.getLoginPath()?.url

            // This check runs before the override is read, so a configured login path is required
            // even when an override URL is supplied.
            if (loginPath.isNullOrEmpty()) {
                FileLogger.warn(TAG, "login url not found")
                finish()
                return
            }

            // With newIntent(ctx, null, false) no override extra exists, so the URL is resolved
            // from loginPath.
            var loginUrl: String? = if (intent.hasExtra("url_to_override"))
                intent.getStringExtra("url_to_override")
            else {
                var resolved: String? = Configurations.getWebUrl(loginPath)
                // append domain info if there's any
                if (Configurations.alternateDomains != null) {
                    resolved = CloudConfigHelper.appendDomainParams(resolved)
                }
                resolved
            }

            // Only an empty string is rejected here.
            if (loginUrl?.isEmpty() == true) {
                FileLogger.warn(TAG, "login url not found")
                finish()
                return
            }

            if (FileLogger.isEnabled()) {
                FileLogger.info(TAG, "login url: $loginUrl")
            }

            val ft = supportFragmentManager.beginTransaction()
            val url = loginUrl!!
            val loginFragment = LoginFragment()
            val args = Bundle()
            args.putString(BaseWebFragment.ARGUMENT_URI, url)
            args.putInt(BaseWebFragment.ARGUMENT_HEADER_FLAG, 16)
            loginFragment.arguments = args
            ft.add(R.id.container, loginFragment, "LoginFragment")
            ft.commit()

            // show error tip
            if (intent.getBooleanExtra(EXTRA_KEY_SHOW_ERROR_TIP, false)) {
                // Posted to the decor view, so the dialog is built after onCreate returns and the
                // fragment has been committed.
                window.decorView.post {
                    showPatternExpiredDialog()
                }
            }
        }
    }

    override fun onDestroy() {
        dialog?.cancel()
        super.onDestroy()
    }

    override fun shouldObserveGlobalEvents(): Boolean {
        return false
    }

    private fun showPatternExpiredDialog() {
        dialog = AlertDialog.Builder(this)
                .setMessage(Configurations.getString("pattern_expired"))
                .setPositiveButton(Configurations.getString("pwd_login"), DismissClickListener)
                .show()
    }

    companion object {
        private const val TAG = "LoginActivity"
        private const val EXTRA_KEY_SHOW_ERROR_TIP = "EXTRA_KEY_SHOW_ERROR_TIP"

        /**
         * Stateless listener shared by every dialog. It only dismisses.
         */
        private object DismissClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        }

        /**
         * Extras are added only when needed. For example, showErrorTip false with an empty url
         * gives a bare intent, so onCreate resolves the configured URL and shows no dialog.
         */
        fun newIntent(context: Context, url: String?, showErrorTip: Boolean): Intent {
            return Intent(context, LoginActivity::class.java).apply {
                if (showErrorTip) {
                    putExtra(EXTRA_KEY_SHOW_ERROR_TIP, true)
                }

                if (!url.isNullOrEmpty()) {
                    putExtra("url_to_override", url)
                }
            }
        }
    }
}
