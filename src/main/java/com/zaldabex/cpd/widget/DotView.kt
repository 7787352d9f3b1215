/*
 * Draws a rounded badge with a white count on an alert-colored background, and draws it only when
 * the count is non-zero. Setting count requests a new layout. onMeasure then measures the count
 * text into textBounds and sizes the view, and onDraw reuses those bounds to center the text, so
 * drawing relies on a measure pass having run after the last change. The paints and corner radius
 * live in the companion, so every DotView shares them.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.zaldabex.cpd.App
import com.zaldabex.cpd.R

class DotView : View {

    companion object {
        /**
         * Built once from App.instance resources when the class is first used, then shared by all
         * instances.
         */
        private val textPaint = /*@formatter:off*/Paint().also {
            it.color = Color.WHITE
            it.textSize = App.instance.resources.getDimensionPixelSize(R.dimen.notification_dot_text_size).toFloat()
            it.isAntiAlias = true
        }!!/*@formatter:on*/

        private val backgroundPaint = /*@formatter:off*/Paint().also {
            it.color = ContextCompat.getColor(App.instance, R.color.text_alert_color)
            it.isAntiAlias = true
        }!!/*@formatter:on*/

        private val radius : Float by lazy {
            App.instance.resources.getDimensionPixelSize(R.dimen.notification_dot_radius).toFloat()
        }
    }

    var count : Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    private var textBounds = Rect()
    private val fontMetrics = Paint.FontMetricsInt()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (!isInEditMode) {
            context.obtainStyledAttributes(attrs, R.styleable.DotView).also {
                // Reads the first DotView attribute as the initial count, and the count setter
                // already requests a layout here.
                count = it.getInt(0, 0)
                it.recycle()
            }
        }
    }

    /**
     * Counts from 100 up show as "99+", so the badge text never grows past three characters.
     */
    private fun getCountStr() : String = count.toString().let {
        when {
            count >= 100 -> "99+"
            else -> it
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isInEditMode) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec)
        } else {
            getCountStr().also {
                textPaint.getTextBounds(it, 0, it.length, textBounds)
            }
            // Zero, single-digit counts and negatives above -10 get a square view, because the
            // height spec is passed for both sides. Otherwise the width is the height plus the
            // text width: a 40px height and a 14px wide "42" give an exact width of 54px.
            if (count == 0 || count / 10 == 0) {
                super.onMeasure(heightMeasureSpec, heightMeasureSpec)
            } else {
                super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(
                        View.MeasureSpec.getSize(heightMeasureSpec) + textBounds.width(),
                        View.MeasureSpec.EXACTLY
                    ),
                    heightMeasureSpec
                )
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count == 0 || isInEditMode) {
            return
        }
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, backgroundPaint)
        textPaint.getFontMetricsInt(fontMetrics)
        // fontMetrics.top is negative, so subtracting it moves the baseline down to center the
        // glyph box: height 40, top -20 and bottom 6 give (40 - 26) / 2 + 20 = 27.
        val textY : Int = (measuredHeight - (fontMetrics.bottom - fontMetrics.top)) / 2 - fontMetrics.top
        // Centers the measured text bounds horizontally, after removing their left offset from the
        // drawing origin.
        val textX : Float = (width - textBounds.width()) / 2f - textBounds.left
        canvas.drawText(getCountStr(), textX, textY.toFloat(), textPaint)
    }
}
