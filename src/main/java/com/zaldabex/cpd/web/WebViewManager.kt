/*
 * Sets up shared WebView settings and cookies. configure() enables JavaScript and DOM storage and
 * appends an app tag to the user agent. It then turns on cookies, including third-party ones, and
 * sets a ui-language cookie. clearCookies() removes every cookie from the process-wide
 * CookieManager.
 */
package com.zaldabex.cpd.web

import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import com.zaldabex.cpd.App
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.device.isPad
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.LocaleManager

object WebViewManager {

    @JvmStatic
    fun configure(view: WebView?) {
        if (view == null) {
            return
        }
        val webSettings: WebSettings = view.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // The app tag gains "Pad" when App.instance reports a pad device.
        webSettings.userAgentString = "${webSettings.userAgentString} " +
                "dvtapp-android" + (if (App.instance.isPad()) "Pad" else "") + "/1.3.3.0"

        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        manager.setAcceptThirdPartyCookies(view, true)
        // With no web domain configured, cookie acceptance is still on but the language cookie is
        // never set.
        val domain = Configurations.configuration.domains?.webDomain?.domain ?: return
        val cookie = "uilanguage=${LocaleManager.getLocaleTag()}"
        FileLogger.info("WebViewManager", "set cookie: $cookie for domain: $domain")
        manager.setCookie(domain, cookie)
    }

    /**
     * Only logs whether removeAllCookies succeeded.
     */
    private object CookieCallback : ValueCallback<Boolean> {
        override fun onReceiveValue(it: Boolean?) {
            FileLogger.info("WebViewManager", "removeAllCookies: $it")
        }
    }

    @JvmStatic
    fun clearCookies() {
        val cookieManager = CookieManager.getInstance()
        // Removal runs asynchronously, so cookies may still exist right after this returns.
        cookieManager.removeAllCookies(CookieCallback)
    }
}
