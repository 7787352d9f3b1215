/*
 * Shows the about screen. It fills the version label, title and three description paragraphs with
 * localized strings from Configurations, and hides those paragraphs unless the current language is
 * "zh". It then wires three link rows through setupLink, which decides per row whether the URL
 * opens inside the app's WebActivity or in an external viewer.
 */
package com.zaldabex.cpd.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.helper.LocaleManager
import com.zaldabex.cpd.widget.CommonTitleBar

class AboutActivity : BaseActivity() {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.versionView).apply {
            // The version text is the localized label followed by a fixed version string.
            text = Configurations.getString("version") + " 1.3.3.0"
        }
        findViewById<CommonTitleBar>(R.id.titleBar).apply {
            title = Configurations.getString("about")
        }
        findViewById<TextView>(R.id.descView0).apply {
            text = Configurations.getString("about_des_p1")
        }
        findViewById<TextView>(R.id.descView1).apply {
            text = Configurations.getString("about_des_p2")
        }
        findViewById<TextView>(R.id.descView2).apply {
            text = Configurations.getString("about_des_p3")
        }
        if (LocaleManager.language != "zh") {
            findViewById<TextView>(R.id.descView0).setVisible(false, true)
            findViewById<TextView>(R.id.descView1).setVisible(false, true)
            findViewById<TextView>(R.id.descView2).setVisible(false, true)
        }
        setupLink(R.id.license_view,
            Configurations.getString("copyright_info"),
            Configurations.configuration.copyright,
            false
        )
        setupLink(R.id.privacy_view,
            Configurations.getString("privacy_policy"),
            "http://www.vendor.example/privacypolicy",
            true
        )
        setupLink(R.id.user_agreement,
            Configurations.getString("user_agreement"),
            "http://www.vendor.example/userservice",
            true
        )
    }

    /**
     * Sets the row label and a click listener. A null url leaves the row tappable but inert. When
     * external is false the url becomes the data of a WebActivity intent. Otherwise it goes to an
     * ACTION_VIEW intent that any matching app can handle.
     */
    private fun setupLink(id: Int, text: String, url: String?, external: Boolean) {
        findViewById<TextView>(id).apply {
            this.text = text
            setOnClickListener {
                url ?: return@setOnClickListener

                val intent = if (!external) {
                    WebActivity.createIntent(this@AboutActivity, 0).apply {
                        data = Uri.parse(url)
                    }
                } else {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                        // Assigning flags replaces any flags already on the intent rather than
                        // adding to them.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                }
                startActivity(intent)
            }
        }
    }
}
