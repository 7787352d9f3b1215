/*
 * Shows the unlock screen for a signed-in user and offers either a drawn pattern or a biometric
 * check, depending on AuthManager flags. AuthManager.checkPattern checks each completed pattern. A
 * match opens MainActivity and finishes the host. Each miss raises the shared failure count and
 * shows how many tries remain, and on the fifth miss it logs out and opens login in reset mode. A
 * biometric success, delivered through the base class result handling, also opens MainActivity.
 * The failure count lives in AuthManager, so it survives this fragment being recreated.
 */
package com.zaldabex.cpd.login

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zaldabex.cpd.App
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.isPad
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.widget.PatternAuthView
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlin.coroutines.CoroutineContext

/**
 * 描述：登录窗口手势密码
 */
class LoginPatternFragment : BaseBiometricFragment(), CoroutineScope {
    private var dialog: Dialog? = null
    /**
     * This property delegates to AuthManager.patternFailures, so every read and write goes to that
     * shared property and not to this fragment.
     */
    private var errorCount by AuthManager::patternFailures
    private var patternView: PatternAuthView? = null
    private var errorView: TextView? = null
    /**
     * Stops onResume from starting the biometric check again each time the screen comes back,
     * including when the biometric activity itself closes.
     */
    private var biometricPrompted = false
    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            if (App.instance.isPad()) R.layout.fragment_auth_pad else R.layout.fragment_auth,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        patternView = view.findViewById(R.id.pattern_view)
        errorView = view.findViewById(R.id.error_view)
        val biometricView = view.findViewById<TextView>(R.id.biometric_view)
        val forgetPattern = view.findViewById<TextView>(R.id.forget_pattern)
        val switchAccount = view.findViewById<TextView>(R.id.switch_account)
        val loginOther = view.findViewById<TextView>(R.id.login_other)

        biometricView.text = Configurations.getString("touch_in")
        loginOther.text = Configurations.getString("another_account")
        forgetPattern.text = Configurations.getString("forget_pattern")
        switchAccount.text = Configurations.getString("another_account")

        val user = AuthManager.user
        if (user != null) {
            view.findViewById<TextView>(R.id.name_view).text = user.userName
            view.findViewById<TextView>(R.id.organ_view).text = user.organName
            view.findViewById<SimpleDraweeView>(R.id.avatar_view).setImageURI(user.avatar)
        }

        // Only one unlock path is shown: either the pattern with the forget and switch links, or
        // the biometric button with the other-account link.
        if (AuthManager.patternEnabled) {
            patternView?.setVisible(true, true)
            biometricView.setVisible(false, true)
            forgetPattern.setVisible(true, true)
            switchAccount.setVisible(true, true)
            loginOther.setVisible(false, true)
        } else {
            patternView?.setVisible(false, true)
            biometricView.setVisible(true, true)
            forgetPattern.setVisible(false, true)
            switchAccount.setVisible(false, true)
            loginOther.setVisible(true, true)
        }

        forgetPattern.setOnClickListener { showForgetPatternDialog() }
        switchAccount.setOnClickListener { switchAccount() }

        patternView?.onCompleted = { pwd ->
            if (AuthManager.checkPattern(pwd)) {
                patternView?.finishClear()
                launchMainActivity()
            } else {
                errorCount++
                val text = Configurations.getString("pwd_error_prompt", (5 - errorCount).toString())
                showError(text)
                // This check runs after the message is shown, so the fifth failure still displays
                // its prompt before login opens.
                runWithActivity { lockOutAfterErrors(it) }
            }
        }
        patternView?.onError = { _, text -> showError(text) }
        patternView?.onClear = { errorView?.text = "" }
        biometricView.setOnClickListener {
            // 100 is the request code that the base class onActivityResult must get back before it
            // calls the success or failure hook.
            startBiometricForResult(100)
            biometricPrompted = true
        }
        loginOther.setOnClickListener { switchAccount() }
    }

    override fun onResume() {
        super.onResume()
        // The prompt starts on its own only when biometrics are enabled and this instance has not
        // yet started one.
        if (!biometricPrompted && AuthManager.biometricEnabled) {
            startBiometricForResult(100)
            biometricPrompted = true
        }
    }

    override fun onBiometricSucceeded(requestCode: Int) {
        super.onBiometricSucceeded(requestCode)
        launchMainActivity()
    }

    private fun switchAccount() {
        // The user is logged out before login opens with isReset false, while the lockout path
        // passes true.
        AuthManager.logout()
        runWithActivity { AuthManager.openLogin(it, isReset = false) }
    }

    private fun showForgetPatternDialog() {
        runWithActivity { activity ->
            dialog = AlertDialog.Builder(activity)
                .setMessage(Configurations.getString("forget_pattern_prompt"))
                .setNegativeButton(Configurations.getString("cancel")) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(Configurations.getString("pwd_login")) { dialog, _ ->
                    dialog.dismiss()
                    switchAccount()
                }
                .show()
        }
    }

    private fun lockOutAfterErrors(context: Context) {
        // Lockout fires when the count equals 5, and launchMainActivity sets the count back to 0
        // after each unlock.
        if (errorCount == 5) {
            AuthManager.logout()
            AuthManager.openLogin(context, isReset = true)
        }
    }

    private fun showError(text: String) {
        errorView?.text = text
        // Marks the pattern as wrong and schedules it to clear, and onClear then empties the error
        // text.
        patternView?.markError(redraw = true)
        patternView?.delayToClearAndInvalidate()
    }

    private fun launchMainActivity() {
        // Requires the fragment to be attached, since context!! throws otherwise. The host is
        // finished so back does not return here. Either unlock starts the wrong-pattern count anew.
        errorCount = 0
        startActivity(Intent(context!!, MainActivity::class.java))
        finishHostActivity()
    }

    override fun onDestroy() {
        // Cancels the forget-pattern dialog when the fragment is destroyed.
        dialog?.cancel()
        super.onDestroy()
    }
}
