package com.zaldabex.cpd.widget

import android.graphics.Paint
import android.support.v4.content.ContextCompat
import com.zaldabex.cpd.App
import com.zaldabex.cpd.R

/**
 * A single paint shared by every SettingsGroup. App.instance must be ready before this is first
 * used.
 */
val dividerPaint = Paint().apply {
    color = ContextCompat.getColor(App.instance, R.color.setting_divider_color)
    strokeWidth = App.instance.resources.getDimensionPixelSize(R.dimen.setting_divider_width).toFloat()
    isAntiAlias = true
}
