/*
 * Frame layout that paints a white rounded card with an outlined border behind its children. The
 * border colour and width come from App.instance resources. The corner radius comes from the
 * view's own context and falls back to 0 when there is none.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zaldabex.cpd.App
import com.zaldabex.cpd.R

class ProfileCardView(context: Context?, attrs: AttributeSet?): FrameLayout(context, attrs) {
    private val cardRect = RectF()
    private val fillPaint = Paint()
    private val dividerPaint = Paint()
    private var cornerRadius = 0f

    init {
        setWillNotDraw(false)
        cornerRadius = context?.resources?.getDimensionPixelSize(R.dimen.card_radius)?.toFloat() ?: 0f

        fillPaint.color = Color.WHITE
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        dividerPaint.color = ContextCompat.getColor(App.instance, R.color.setting_divider_color)
        dividerPaint.strokeWidth = App.instance.resources.getDimensionPixelSize(R.dimen.setting_divider_width).toFloat()
        dividerPaint.isAntiAlias = true
        dividerPaint.style = Paint.Style.STROKE
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The card is inset by half the stroke width so the border, which is stroked centred on
        // the rectangle edge, stays inside the view bounds. For example, a width of 4 gives an
        // inset of 2.
        val inset = dividerPaint.strokeWidth / 2f
        cardRect.set(inset, inset, width - inset, height - inset)
        canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, fillPaint)
        canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, dividerPaint)

        // Children are drawn last so they sit on top of the card.
        super.dispatchDraw(canvas)
    }
}
