/*
 * WebView subclass that adds no behaviour beyond the platform WebView.
 */
package com.zaldabex.cpd.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class DvtWebView(
    context: Context, attrs: AttributeSet?,
) : WebView(context, attrs) {
}
