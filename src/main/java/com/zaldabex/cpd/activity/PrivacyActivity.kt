/*
 * Shows the privacy policy page in a WebView under a title bar whose updateVisibility call sets
 * only its first flag.
 */
package com.zaldabex.cpd.activity

import android.os.Bundle
import android.webkit.WebView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.widget.CommonTitleBar

class PrivacyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        findViewById<CommonTitleBar>(R.id.titleBar).updateVisibility(true, false, false, false, false)
        findViewById<WebView>(R.id.privacyWebView).loadUrl("http://www.vendor.example/privacypolicy")
    }
}
