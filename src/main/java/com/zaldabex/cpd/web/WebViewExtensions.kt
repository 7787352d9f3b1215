package com.zaldabex.cpd.web

import android.webkit.WebView
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.LocaleManager

/**
 * Loads a url with an Accept-Language header taken from LocaleManager's current language code.
 */
fun WebView.loadDvtUrl(url: String?) {
    val lang = LocaleManager.getLanguageCode()
    FileLogger.info("WebViewManager", "load dvt url lang: $lang")
    loadUrl(url, mapOf("Accept-Language" to lang))
}
