/*
 * Shows a full-screen choice between public and private cloud and returns the choice to the caller
 * through setResult. Choosing private reveals three domain-and-port inputs and an HTTPS switch.
 * Confirm validates all three inputs, builds a DvtDomains from them, and returns it as JSON under
 * "key_domains" together with "key_cloud_type". The button handlers write selectedButtonId through
 * selectCloudButton, and confirm reads it to decide which result to send.
 */
package com.zaldabex.cpd.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.entity.DvtDomains
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.widget.ComboView
import com.zaldabex.cpd.widget.DomainInputLayout
import com.zaldabex.cpd.widget.SettingLayout
import com.google.gson.Gson

class CloudConfigActivity : BaseActivity() {

    companion object {

        /**
         * Plain explicit intent with no extras; the only results come from setResult in cancel or
         * confirm.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, CloudConfigActivity::class.java)
        }
    }

    /**
     * View id of the checked cloud button; it starts as the public button's id and changes only
     * through selectCloudButton.
     */
    private var selectedButtonId = 0

    /**
     * Both lists are filled once in onCreate, and the domain order is web, api, resource.
     */
    private val cloudButtons = mutableListOf<ComboView>()
    private val domainLayouts = mutableListOf<DomainInputLayout>()

    override fun isTranslucentStatusBar(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Called before super.onCreate to suppress the enter animation, as finish does for exit,
        // so the screen appears only through the alpha fade below.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_config)

        selectedButtonId = findViewById<ComboView>(R.id.publicCloudButton).id
        findViewById<SettingLayout>(R.id.httpsSwitchLayout).toggleSwitch(true)
        cloudButtons.add(findViewById(R.id.publicCloudButton))
        cloudButtons.add(findViewById(R.id.privateCloudButton))
        domainLayouts.add(findViewById(R.id.webDomainLayout))
        domainLayouts.add(findViewById(R.id.apiDomainLayout))
        domainLayouts.add(findViewById(R.id.resDomainLayout))
        findViewById<TextView>(R.id.cloudConfigTitleView).text = Configurations.getString("config_cloud_services")
        findViewById<ComboView>(R.id.publicCloudButton).text = Configurations.getString("public_cloud")
        findViewById<ComboView>(R.id.privateCloudButton).text = Configurations.getString("private_cloud")
        findViewById<DomainInputLayout>(R.id.webDomainLayout).title = Configurations.getString("web_address")
        findViewById<DomainInputLayout>(R.id.apiDomainLayout).title = Configurations.getString("api_address")
        findViewById<DomainInputLayout>(R.id.resDomainLayout).title = Configurations.getString("resource_address")
        for (layout in domainLayouts) {
            layout.inputHint = Configurations.getString("web_address_or_ip")
            layout.portHint = Configurations.getString("port")
        }
        findViewById<SettingLayout>(R.id.httpsSwitchLayout).titleText = Configurations.getString("enable_https")

        for (button in cloudButtons) {
            button.setOnClickListener { selectCloudButton(button.id) }
        }
        // A tap on the background area cancels just like the cancel button.
        findViewById<ConstraintLayout>(R.id.rootView).setOnClickListener { cancel() } // on container click
        findViewById<TextView>(R.id.cancelButton).setOnClickListener { cancel() }
        findViewById<TextView>(R.id.confirmButton).setOnClickListener { confirm() }

        // initial states
        findViewById<ConstraintLayout>(R.id.rootView).apply {
            alpha = 0f
            animate().alpha(1f).start()
        }

        // When domains were stored earlier, the screen opens on the private tab with those values
        // filled in; otherwise it stays on public as set above.
        val domains = Configurations.alternateDomains
        if (domains != null) {
            selectCloudButton(findViewById<ComboView>(R.id.privateCloudButton).id)
            findViewById<DomainInputLayout>(R.id.webDomainLayout)
                    .setValues(domains.webDomain?.domain, (domains.webDomain?.port).toString())
            findViewById<DomainInputLayout>(R.id.apiDomainLayout)
                    .setValues(domains.apiDomain?.domain, (domains.apiDomain?.port).toString())
            findViewById<DomainInputLayout>(R.id.resDomainLayout)
                    .setValues(domains.resourceDomain?.domain, (domains.resourceDomain?.port).toString())
        }
    }

    /**
     * Checks only the button with the given id, and shows the private settings only when that id
     * is the private button's.
     */
    private fun selectCloudButton(id: Int) {

        selectedButtonId = id

        for (button in cloudButtons) {
            button.checked = button.id == id
        }
        findViewById<ScrollView>(R.id.privateSettingsLayout).setVisible(id == findViewById<ComboView>(R.id.privateCloudButton).id, true)
    }

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun confirm() {

        // Public cloud needs no domains, so the result carries only type 0 and no "key_domains"
        // extra.
        if (selectedButtonId == findViewById<ComboView>(R.id.publicCloudButton).id) {
            // reset to public cloud and return
            val data = Intent()
            data.putExtra("key_cloud_type", 0)
            setResult(Activity.RESULT_OK, data)
            finish()
            return
        }

        // The loop never stops at the first error, so every invalid field gets the error
        // background and fields fixed since the last attempt get the normal one back. Example:
        // with web and resource valid but the api port empty, only the api port turns red,
        // hasInvalidInputs becomes true, and confirm returns without a result, leaving the
        // activity open.
        var hasInvalidInputs = false
        for (layout in domainLayouts) {
            if (!layout.isValidUrl()) {
                hasInvalidInputs = true
            }

            if (layout.isValidUrl()) {
                layout.getUrlEditText().setBackgroundResource(R.drawable.input_background)
            } else {
                layout.getUrlEditText().setBackgroundResource(R.drawable.input_background_error)
            }

            if (layout.getPort().isNullOrEmpty()) {
                hasInvalidInputs = true
                layout.getPortEditText().setBackgroundResource(R.drawable.input_background_error)
            } else {
                layout.getPortEditText().setBackgroundResource(R.drawable.input_background)
            }
        }

        if (hasInvalidInputs) {
            if (FileLogger.isEnabled()) {
                FileLogger.debug("CloudConfigActivity", "configuring domains but not all inputs are valid")
            }
            return
        }

        // A missing switch view counts as HTTPS off, and the same flag goes to all three domains.
        val isHttps = findViewById<SettingLayout>(R.id.httpsSwitchLayout).switchView?.isChecked ?: false
        val webDomain = findViewById<DomainInputLayout>(R.id.webDomainLayout).buildDomain(isHttps)
        val apiDomain = findViewById<DomainInputLayout>(R.id.apiDomainLayout).buildDomain(isHttps)
        val resourceDomain = findViewById<DomainInputLayout>(R.id.resDomainLayout).buildDomain(isHttps)
        val domains = DvtDomains(webDomain, apiDomain, resourceDomain)

        if (FileLogger.isEnabled()) {
            FileLogger.debug("CloudConfigActivity", "configuring domains: $domains")
        }

        val data = Intent()
        data.putExtra("key_domains", Gson().toJson(domains))
        // The public case returned earlier, so here the value is always 1.
        data.putExtra("key_cloud_type", if (selectedButtonId != findViewById<ComboView>(R.id.publicCloudButton).id) 1 else 0)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Suppresses the exit animation however the activity closes.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }
}
