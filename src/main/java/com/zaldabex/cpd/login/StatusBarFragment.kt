/*
 * Tracks a transparent flag and applies the status bar style, using statusBarColor and
 * statusBarDarkText when both are set and otherwise falling back to the theme's colorPrimaryDark
 * with dark set to true.
 */
package com.zaldabex.cpd.login

import android.support.v4.content.ContextCompat
import com.zaldabex.cpd.R

open class StatusBarFragment : BaseBiometricFragment() {

    @JvmField
    var transparent = false

    open fun setStatusBarTransparent() {
        transparent = true
        applyStatusBarColor()
    }

    open fun applyStatusBarColor() {
        // Returns without change when the fragment has no context.
        val c = context ?: return

        val dark = statusBarDarkText
        val color: Int? = statusBarColor
        if (color != null && dark != null) {
            applyStatusBar(dark, color, true, transparent)
        } else {
            applyStatusBar(true, ContextCompat.getColor(c, R.color.colorPrimaryDark), false, transparent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
