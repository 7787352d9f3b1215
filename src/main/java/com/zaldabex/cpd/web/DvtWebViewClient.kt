/*
 * WebViewClient that sends page navigations to UriHandler and reports page lifecycle events to an
 * SdkCallback. Both fields are set from outside and may be null. A null uriHandler means nothing
 * is intercepted, and a null pageListener means no events are reported.
 */
package com.zaldabex.cpd.web

import android.net.Uri
import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.SdkCallback
import com.zaldabex.cpd.helper.UriHandler

class DvtWebViewClient : WebViewClient() {

    var uriHandler: UriHandler? = null
    var pageListener: SdkCallback? = null

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        FileLogger.warn("DvtWebViewClient", "onPageFinished, url: $url")
        pageListener?.onPageFinished(view?.title)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, e: WebResourceError?) {
        super.onReceivedError(view, request, e)
        // WebResourceError's code and description getters exist only from API 23, so older devices
        // log the error object itself.
        FileLogger.warn("DvtWebViewClient",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                "onReceivedError, url: ${request?.url}" +
                        ", error code: ${e?.errorCode}" +
                        ", error desc: ${e?.description}" +
                        ", main: ${request?.isForMainFrame}"
            } else {
                "onReceivedError, url: ${request?.url}" +
                        ", error code: $e"
            })
        // Unsupported-scheme errors are logged but never reported as a load failure.
        if (e?.errorCode == ERROR_UNSUPPORTED_SCHEME) {
            return
        }
        // Only main-frame failures call onLoadFailed. Failed subresources such as images or
        // scripts are only logged.
        request?.takeIf { it.isForMainFrame }?.let {
            pageListener?.onLoadFailed()
        }
    }

    /**
     * Only the String overload is overridden. Each url is parsed and offered to UriHandler first.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        FileLogger.info("DvtWebViewClient", "shouldOverrideUrlLoading, url: $url")
        // A null url, a null handler or an unmatched link all give false, which leaves loading to
        // the default WebViewClient behaviour.
        val matches = url?.let { Uri.parse(it) }?.let { uriHandler?.handle(it) } ?: false
        if (matches) {
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }
}
