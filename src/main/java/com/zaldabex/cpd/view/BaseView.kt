package com.zaldabex.cpd.view

import android.widget.Toast
import com.zaldabex.cpd.App

/**
 * Base view
 */
interface BaseView {

    /**
     * A duration of 0 is Toast.LENGTH_SHORT. Uses App.instance, not the implementer's own context.
     */
    fun showToast(message: String?, duration: Int = 0) {
        Toast.makeText(App.instance, message, duration).show()
    }
}
