/*
 * Shows a splash ad inside a frame. displayAd loads the configured splash image, makes a tap on it
 * follow the splash's action URL, and counts down on the skip label, suspending about one second
 * per step. Taps leave through two callbacks set by the owner: onClickSkip from the countdown
 * label, and onClickAd for links, either directly from handleUrl or through UrlClickForwarder for
 * other schemes.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.getStatusBarHeight
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.entity.DvtSplash
import com.zaldabex.cpd.helper.UriHandler
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.coroutines.delay

internal class AdView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    private val imageView: SimpleDraweeView
    private val countDownView: TextView

    var onClickAd: ((String, Int) -> Unit)? = null
    var onClickSkip: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_ad, this, true)

        imageView = findViewById(R.id.adImageView)
        countDownView = findViewById(R.id.adCountDownTextView)
        with(countDownView.layoutParams as ViewGroup.MarginLayoutParams) {
            // Pushes the label below the status bar; a 24 px bar gives a 28 px margin after
            // truncation. Reassigning the params applies the change.
            topMargin = (context.getStatusBarHeight() * 1.2f).toInt()
            countDownView.layoutParams = this
        }

        countDownView.setOnClickListener {
            onClickSkip?.invoke()
        }
    }

    suspend fun displayAd(splash: DvtSplash) {
        setVisible(true, true)

        imageView.setImageURI(Configurations.getSplashImageUrl())
        imageView.setOnClickListener {
            splash.actionUrl?.run { handleUrl(this) }
        }

        // Integer division: 3500 ms gives 3, so the label shows 3, 2, 1 a second apart and then 0.
        // Under 1000 ms the loop is skipped and 0 shows at once.
        val total = splash.durationMs / 1000
        var current = total
        while (current > 0) {
            countDownView.text = context.getString(R.string.skip, current)
            current--
            delay(1000)
        }
        countDownView.text = context.getString(R.string.skip, 0)
    }

    private fun handleUrl(url: String) {
        val uri = Uri.parse(url)

        // A string without a scheme is ignored.
        if (uri.scheme != null) {
            when (uri.scheme) {
                "http", "https" -> onClickAd?.invoke(url, 273)

                else -> UriHandler(UrlClickForwarder(this)).handle(uri)
            }
        }
    }
}
