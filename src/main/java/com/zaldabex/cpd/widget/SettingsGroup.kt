/*
 * Stacks rows vertically on a white background. After the children are drawn, it draws dividers
 * with the shared dividerPaint: full-width lines at the top and bottom, and lines inset by
 * dividerMargin between children.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zaldabex.cpd.R

class SettingsGroup(context: Context, set: AttributeSet?) : LinearLayout(context, set) {
    private val dividerMargin: Float

    init {
        setWillNotDraw(false)
        orientation = VERTICAL

        dividerMargin = context.resources.getDimensionPixelSize(R.dimen.setting_divider_margin)
                .toFloat()

        setBackgroundColor(Color.WHITE)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        val width = getWidth().toFloat()
        val strokeWidth = dividerPaint.strokeWidth
        // Offsetting by half the stroke keeps the top and bottom lines fully inside the view.
        val startY = strokeWidth / 2

        // draw top line
        canvas.drawLine(0f, startY, width, startY, dividerPaint)

        // draw between

        canvas.save()

        // Translations accumulate, so each line lands at the sum of the child heights so far; with
        // three 48px children, lines go at 48 and 96. Margins or padding between children are not
        // counted.
        val len = childCount - 1
        for (i in 0 until len) {
            val child = getChildAt(i)
            canvas.translate(0f, child.height.toFloat())
            canvas.drawLine(dividerMargin, 0f, width - dividerMargin, 0f, dividerPaint)
        }

        canvas.restore()

        // draw bottom
        val bottom = height - startY
        canvas.drawLine(0f, bottom, width, bottom, dividerPaint)

    }

}
