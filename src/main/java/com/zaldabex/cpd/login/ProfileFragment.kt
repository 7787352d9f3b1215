/*
 * Shows the user's profile and settings screen: it inflates the layout, fills in user details,
 * wires each settings row to its action and sets every label through Configurations.getString.
 * ProfileViewModel is created in onCreate with this fragment as its listener, so state from the
 * view model and AuthManager comes back through the DataView show methods. Switch rows start
 * biometric prompts or PatternActivity, and the results return through onBiometricSucceeded,
 * onBiometricFailed and onActivityResult, which store the new state and set the switches again.
 * Companion helpers open web pages, start the pattern flows and show the logout dialog for a given
 * fragment instance.
 */
package com.zaldabex.cpd.login

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.App
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.AboutActivity
import com.zaldabex.cpd.activity.ChangeLangActivity
import com.zaldabex.cpd.activity.PatternActivity
import com.zaldabex.cpd.activity.WebActivity
import com.zaldabex.cpd.device.guardLaunch
import com.zaldabex.cpd.device.isPad
import com.zaldabex.cpd.entity.DvtUser
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.ToastUtil
import com.zaldabex.cpd.push.PushNotificationHelper
import com.zaldabex.cpd.view.DataView
import com.zaldabex.cpd.viewmodel.ProfileViewModel
import com.zaldabex.cpd.widget.CommonTitleBar
import com.zaldabex.cpd.widget.SettingLayout
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * Acts as the view-model listener, so the view model drives the UI only through the DataView
 * callbacks below.
 */
class ProfileFragment : StatusBarFragment(),
        DataView {

    /**
     * Set in onCreate, which runs before any view callback, so the click handlers and lifecycle
     * methods can use it without a check.
     */
    private lateinit var viewModel: ProfileViewModel

    /**
     * Switch rows kept as fields so the show methods can flip them later; they stay null until
     * onViewCreated finds them, and the show methods skip them while null.
     */
    private var alertSwitch: SettingLayout? = null
    private var bioSwitch: SettingLayout? = null
    private var patternSwitch: SettingLayout? = null
    /**
     * Enabled only while a pattern lock is active; showPatternEnabled keeps it in step with
     * patternSwitch.
     */
    private var patternSettingsButton: SettingLayout? = null

    /**
     * Kept so onDestroyView can cancel a dialog that is still open when the view goes away.
     */
    private var logoutDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The provider scopes the view model to this fragment, so the same instance is returned
        // for as long as the fragment lives.
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        viewModel.listener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SettingLayout>(R.id.about_button).callback = object : SettingLayout.SwitchCallbackAdapter() {

            override fun onRowClick() {

                val intent = Intent(context, AboutActivity::class.java)
                startActivity(intent)
            }
        }

        // On tablets the hero image gets a taller size and a tablet-specific drawable, and the
        // profile card's top margin is changed to match.
        context?.let { context ->

            if (context.isPad()) {

                val background = view.findViewById<SimpleDraweeView>(R.id.profile_hero_view)

                val backgroundLayoutParams = background.layoutParams

                backgroundLayoutParams.height = context.resources.getDimensionPixelSize(R.dimen.profile_background_image_height_pad)

                background.layoutParams = backgroundLayoutParams

                background.setActualImageResource(R.drawable.bg_set_head_pad)

                val profileCard = view.findViewById<View>(R.id.profile_card)

                var profileCardLayoutParams = profileCard.layoutParams

                // The card's parent must give it MarginLayoutParams, or this cast throws; the cast
                // also lets the next line set topMargin.
                val marginLayoutParams = profileCardLayoutParams as ViewGroup.MarginLayoutParams

                profileCardLayoutParams.topMargin = context.resources.getDimensionPixelSize(R.dimen.profile_card_margin_top_pad)

                // Layout params must be assigned back for the new margin to trigger a layout pass.
                profileCard.layoutParams = marginLayoutParams
            }
        }

        // Shows the cached user at once if there is one; a fresh profile is requested later in
        // onStart.
        AuthManager.user?.let {

            showUser(it)
        }

        view.findViewById<View>(R.id.account_info).setOnClickListener {

            openUrl(this, Configurations.configuration.getPersonalCenterPath()?.url)
        }

        view.findViewById<View>(R.id.account_security_settings).setOnClickListener {

            openUrl(this, Configurations.configuration.getSecurityPath()?.url)
        }

        alertSwitch = view.findViewById<SettingLayout>(R.id.alert_button)?.apply {

            callback = object : SettingLayout.SwitchCallbackAdapter() {
                override fun onSwitchChanged(on: Boolean) {

                    PushNotificationHelper.setAlertEnabled(on)
                    // The local preference is written before the remote update starts, so it holds
                    // even if that coroutine fails; the handler logs the requested value.
                    viewModel.updateRemoteStatus(on)
                }
            }
        }



        bioSwitch = view.findViewById<SettingLayout>(R.id.bio_button)?.apply {

            callback = object : SettingLayout.SwitchCallbackAdapter() {
                override fun onSwitchChanged(on: Boolean) {

                    // 101 marks a request to enable and 100 a request to disable;
                    // onBiometricSucceeded and onBiometricFailed read the same codes back.
                    startBiometricForResult(if (on) 101 else 100)
                }
            }
        }

        patternSwitch = view.findViewById<SettingLayout>(R.id.pattern_button)?.apply {

            callback = object : SettingLayout.SwitchCallbackAdapter() {
                override fun onSwitchChanged(on: Boolean) {

                    // The user has already flipped the switch, so switching off first has to
                    // verify the current pattern, while switching on starts setup;
                    // onActivityResult undoes the flip if the flow is cancelled.
                    if (!on) {

                        startPatternVerify(this@ProfileFragment)
                    }

                    else {

                        startPatternSetup(this@ProfileFragment)
                    }
                }
            }
        }

        patternSettingsButton = view.findViewById<SettingLayout>(R.id.pattern_settings_button)?.apply {

            callback = object : SettingLayout.SwitchCallbackAdapter() {
                override fun onRowClick() {

                    startPatternChange(this@ProfileFragment)
                }
            }
        }


        // The version label is the localized word followed by a fixed version string in the code.
        view.findViewById<SettingLayout>(R.id.about_button).descText = Configurations.getString("version") + " 1.3.3.0"

        view.findViewById<SettingLayout>(R.id.lang_button).callback = object : SettingLayout.SwitchCallbackAdapter() {

            override fun onRowClick() {

                runWithActivity {

                    this.startActivityForResult(Intent(this@ProfileFragment.context, ChangeLangActivity::class.java), 200)
                }
            }
        }

        view.findViewById<SettingLayout>(R.id.clear_cache_button).also {

            it.titleText = Configurations.getString("clear_cache")

            it.callback = object : SettingLayout.SwitchCallbackAdapter() {

                override fun onRowClick() {

                    // The toast is shown right after this call returns, whether or not clearing
                    // the cache succeeds.
                    viewModel.guardLaunch { viewModel.clearCache() }

                    ToastUtil.showText(App.instance, Configurations.getString("clear_cache_prompt"))
                }
            }
        }

        view.findViewById<View>(R.id.logout_layout).setOnClickListener {

            showLogoutDialog(this)
        }

        // listener is this fragment, so these calls set the switches from the stored alert,
        // biometric and pattern state each time the view is built.
        viewModel.also {

            it.listener?.showAlertEnabled(PushNotificationHelper.isAlertEnabled)

            AuthManager.apply {

                // Whether the device supports fingerprints decides if the biometric row is shown
                // at all.
                val supportsFingerprint = isFingerprintSupported(it.getApplication<Application>())
                it.listener?.showBiometricState(biometricEnabled, supportsFingerprint)

                it.listener?.showPatternEnabled(patternEnabled)

            }
        }

        // Runs last so all labels are set once every row has been found and set up.
        refreshTexts()
    }

    override fun onLoggedOut() {

        runWithActivity {

            // logout.
            AuthManager.openLogin(this, false)
        }
    }

    override fun showAlertEnabled(enabled: Boolean) {

        alertSwitch?.toggleSwitch(enabled)
    }

    override fun showBiometricState(enabled: Boolean, supported: Boolean) {

        // An unsupported device hides the row and leaves its switch alone.
        bioSwitch?.visibility = if (supported) View.VISIBLE else View.GONE

        if (supported) {

            bioSwitch?.toggleSwitch(enabled)
        }
    }

    override fun showPatternEnabled(enabled: Boolean) {

        patternSwitch?.toggleSwitch(enabled)
        patternSettingsButton?.setEnabled(enabled)
    }

    override fun applyStatusBarColor() {

        val context = context ?: return

        applyStatusBar(false, ContextCompat.getColor(context, R.color.profile_top_color), true, true)
    }

    /**
     * For example, request code 101 turns biometrics on in AuthManager and shows a success toast,
     * while 100 turns them off with no toast.
     */
    override fun onBiometricSucceeded(requestCode: Int) {

        viewModel.also {

            val on = requestCode == 101

            AuthManager.biometricEnabled = on

            if (on) {

                it.listener?.showToast(Configurations.getString("succeeded"))
            }
        }
    }

    override fun onBiometricFailed(requestCode: Int) {

        // Puts the switch back to its state before the request: a failed enable (101) shows it
        // off, and a failed disable (100) shows it on.
        showBiometricState(requestCode != 101, true)
    }

    override fun onStart() {
        super.onStart()

        // Runs each time the fragment starts, so returning to the screen requests the profile
        // again.
        viewModel.guardLaunch { viewModel.updateProfile() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the three pattern request codes are handled here; any other request code is
        // ignored.
        if (requestCode == REQUEST_CODE_PATTERN_SETUP || requestCode == REQUEST_CODE_PATTERN_VERIFY ||
                requestCode == REQUEST_CODE_PATTERN_CHANGE) {

            if (resultCode == Activity.RESULT_OK) {

                // A verified pattern means the user turned the lock off; a completed setup or
                // change leaves it on.
                if (requestCode == REQUEST_CODE_PATTERN_VERIFY) {

                    viewModel.updateStatus(false)

                    showPatternEnabled(false)
                } else {

                    viewModel.updateStatus(true)

                    showPatternEnabled(true)
                }
            } else {

                // A cancelled change never flipped the switch, so there is nothing to undo.
                if (requestCode == REQUEST_CODE_PATTERN_CHANGE) {

                    return
                }

                // restore switch status.
                patternSwitch?.switchView?.let {

                    // Flipping the checked state undoes the user's tap, because setup and verify
                    // start only after the switch has already changed.
                    patternSwitch?.toggleSwitch(!it.isChecked)
                }
            }
        }
    }

    override fun showUser(user: DvtUser) {

        // Uses view?. so calls that come in before the view exists, or after it is destroyed, do
        // nothing.
        view?.findViewById<SimpleDraweeView>(R.id.avatar_view)?.apply {

            setImageURI(user.avatar)
        }

        view?.findViewById<TextView>(R.id.user_name_view)?.apply {

            text = user.userName
        }

        view?.findViewById<TextView>(R.id.organ_name_view)?.apply {

            text = user.organName
        }
    }

    override fun onDestroyView() {

        // Cancelling here keeps the dialog from outliving the view it was shown over.
        logoutDialog?.cancel()

        super.onDestroyView()
    }

    private fun refreshTexts() {

        // Needs an inflated view; called from onViewCreated, where view is already set.
        val view = view ?: return

        // Each id in sectionTitles and itemTitles must exist in the inflated layout, since the
        // lookups below use the results directly.
        sectionTitles.forEach {

            view.findViewById<TextView>(it.key).text = Configurations.getString(it.value)
        }

        itemTitles.forEach {

            view.findViewById<SettingLayout>(it.key).titleText = Configurations.getString(it.value)
        }

        view.findViewById<SettingLayout>(R.id.account_security_settings).descText = Configurations.getString("security_setting_prompt")

        view.findViewById<CommonTitleBar>(R.id.title_bar).title = Configurations.getString("profile")
    }

    companion object {

        // Pattern request codes: turning the lock off, turning it on, changing it.
        private const val REQUEST_CODE_PATTERN_VERIFY = 501
        private const val REQUEST_CODE_PATTERN_SETUP = 502
        private const val REQUEST_CODE_PATTERN_CHANGE = 503


        /**
         * Resolves a path to a full URL; an empty result is logged and nothing opens, which also
         * covers a null path from the configuration.
         */
        fun openUrl(fragment: ProfileFragment, path: String?) {

            val url = Configurations.getWebUrl(path)

            if (url.isEmpty()) {

                FileLogger.warn("ProfileFragment", "can't find url for path: $path")

                return
            }

            fragment.runWithActivity {

                // Tablets hosted by MainActivity show the page as a pushed in-app fragment; all
                // other cases open a separate WebActivity with the URL as intent data.
                if (this.isPad() && this is MainActivity) {

                    this.pushFragment(LaunchRequest(BaseWebFragment::class.java.name, BaseWebFragment.createArguments(url, 0, true)))
                }

                else {

                    this.startActivity(Intent(this, WebActivity::class.java).apply {

                        data = Uri.parse(url)
                    })
                }
            }
        }

        fun startPatternVerify(fragment: ProfileFragment) {

            fragment.runWithActivity {

                // The intent is started from the fragment, so the result comes back to this
                // fragment's onActivityResult.
                fragment.startActivityForResult(PatternActivity.createIntent(this, 16), REQUEST_CODE_PATTERN_VERIFY)
            }
        }

        fun startPatternSetup(fragment: ProfileFragment) {

            fragment.runWithActivity {

                fragment.startActivityForResult(PatternActivity.createIntent(this, 1), REQUEST_CODE_PATTERN_SETUP)
            }
        }

        fun startPatternChange(fragment: ProfileFragment) {

            fragment.runWithActivity {

                // With no pattern set, the change row starts the same mode that setup uses.
                val mode = if (AuthManager.patternEnabled) 17 else 1

                fragment.startActivityForResult(PatternActivity.createIntent(this, mode), REQUEST_CODE_PATTERN_CHANGE)
            }
        }

        fun showLogoutDialog(fragment: ProfileFragment) {

            // Stored on the fragment so onDestroyView can cancel it.
            fragment.logoutDialog = AlertDialog.Builder(fragment.context)
                    .setMessage(Configurations.getString("log_out_prompt"))
                    .setPositiveButton(Configurations.getString("confirm")) { dialog, _ ->

                        dialog.dismiss()

                        // Session state is cleared before onLoggedOut opens the login screen.
                        AuthManager.logout()

                        fragment.viewModel.listener?.onLoggedOut()
                    }
                    .setNegativeButton(Configurations.getString("cancel")) { dialog, _ -> dialog.dismiss() }
                    .show()
        }

        /**
         * Maps view ids to text keys for Configurations.getString; refreshTexts applies them as
         * TextView text.
         */
        private val sectionTitles = mapOf(
                R.id.profile_account_title to "account",
                R.id.profile_notification_title to "notification",
                R.id.profile_auth_title to "auth",
                R.id.profile_other_title to "other",
                R.id.logout_button to "log_out"
        )

        /**
         * Same mapping as sectionTitles, but these ids are SettingLayout rows, so the text goes to
         * titleText.
         */
        private val itemTitles = mapOf(
                R.id.account_info to "account_information",
                R.id.account_security_settings to "security_setting",
                R.id.alert_button to "alert_notification",
                R.id.bio_button to "fingerprint_auth_or_face_id",
                R.id.pattern_button to "pattern_auth",
                R.id.pattern_settings_button to "pattern_setting",
                R.id.lang_button to "language",
                R.id.about_button to "about"
        )
    }
}
