package com.zaldabex.cpd.view

import android.widget.Toast
import com.zaldabex.cpd.App

/**
 * Base view
 */
interface BaseView {

    /**
     * Uses App.instance, not the implementer's own context.
     */
    fun showToast(message: String?, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(App.instance, message, duration).show()
    }
}
