/*
 * WebChromeClient that passes page load progress and image file-chooser requests to a
 * ChromeListener.
 */
package com.zaldabex.cpd.web

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.util.Locale

class FileChooserChromeClient : WebChromeClient() {

    var listener: ChromeListener? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // WebView reports progress from 0 to 100. It is scaled to 0..1, so 45 becomes 0.45.
        listener?.onProgress(newProgress / 100f)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // Only requests with an accept type starting with "image", in any letter case, are
        // handled. Otherwise false hands the request back to WebView's default handling.
        val image = params.acceptTypes?.firstOrNull {
            val mime = it.lowercase(Locale.getDefault())
            mime.startsWith("image")
        } ?: return false

        // Returning true tells WebView that the listener now owns filePathCallback.
        listener?.onFileChooser(filePathCallback)
        return true
    }

    interface ChromeListener {
        fun onProgress(progress: Float)
        fun onFileChooser(filePathCallback: ValueCallback<Array<Uri>>?)
    }
}
