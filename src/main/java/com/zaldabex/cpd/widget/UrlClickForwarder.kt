/*
 * Routes onNavigate calls into an AdView's onClickAd, passing the URL and flags unchanged.
 */
package com.zaldabex.cpd.widget

import com.zaldabex.cpd.helper.SdkCallbackAdapter

internal class UrlClickForwarder(private val adView: AdView) : SdkCallbackAdapter() {
    override fun onNavigate(url: String, headerFlags: Int) {
        adView.onClickAd?.invoke(url, headerFlags)
    }
}
