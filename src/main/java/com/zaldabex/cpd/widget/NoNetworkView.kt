/*
 * A centered vertical error panel, inflated from layout_no_network, with a title, a message and a
 * retry button. Its texts come from Configurations keys. A click on the button calls the
 * RetryCallback when one is set, and buttonEnabled reads and writes the button's enabled state
 * directly.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.R

class NoNetworkView : LinearLayout {

    /**
     * Assigned once in the constructor. buttonEnabled has no field of its own and always delegates
     * to this view.
     */
    private val retryButton : View

    var callback : RetryCallback? = null

    var buttonEnabled : Boolean
        set(value) {
            retryButton.isEnabled = value
        }
        get() = retryButton.isEnabled

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        gravity = Gravity.CENTER
        orientation = LinearLayout.VERTICAL

        // The same padding on all four sides, from one dimension.
        context.resources.getDimensionPixelSize(R.dimen.no_network_padding).let {
            setPadding(it, it, it, it)
        }

        LayoutInflater.from(context).inflate(R.layout.layout_no_network, this, true)
        findViewById<TextView>(R.id.no_network_title).also {
            // Texts come from Configurations.getString by key, not from string resources.
            it.text = Configurations.getString("failure_access")
        }
        findViewById<TextView>(R.id.no_network_content).also {
            it.text = Configurations.getString("failure_access_prompt")
        }
        retryButton = findViewById<View>(R.id.retry_button).also {
            (it as TextView).apply {
                text = Configurations.getString("reload")
            }
            it.setOnClickListener {
                // With no callback set, a click does nothing.
                callback?.onRetry()
            }
        }
    }

    interface RetryCallback {
        fun onRetry()
    }
}
