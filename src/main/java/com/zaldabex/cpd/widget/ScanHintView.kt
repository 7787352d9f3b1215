/*
 * Centred vertical layout that inflates the scan hint content into itself and fills its title,
 * prompt and button with strings from Configurations. Button clicks are forwarded to callback.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.Configurations

class ScanHintView(context: Context?, attrs: AttributeSet?): LinearLayout(context, attrs) {
    interface Callback {
        fun onScanRequested()
    }

    /**
     * Set by the host; a click made before it is set does nothing.
     */
    var callback: Callback? = null

    init {
        gravity = Gravity.CENTER
        orientation = VERTICAL
        // The context must be non-null because the !! throws otherwise.
        val padding = context!!.resources.getDimensionPixelSize(R.dimen.no_network_padding)
        setPadding(padding, padding, padding, padding)

        // Attaching to this layout makes the inflated views its children, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_scan_hint, this, true)

        val title: TextView = findViewById(R.id.scan_hint_title)
        title.text = Configurations.getString("access_console")

        val text: TextView = findViewById(R.id.scan_hint_content)
        text.text = Configurations.getString("access_console_prompt")

        val button: TextView = findViewById(R.id.scan_button)
        button.text = Configurations.getString("scan_code")
        button.setOnClickListener {
            callback?.onScanRequested()
        }
    }
}
