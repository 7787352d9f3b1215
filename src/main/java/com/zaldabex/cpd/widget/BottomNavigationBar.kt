/*
 * Horizontal tab bar. setItems rebuilds one weighted child per TabItem, selectedIndex marks which
 * child is highlighted, and dispatchDraw paints a divider across the top after the children. Taps
 * go through ItemClickForwarder to callback with the tab's position. The bar never changes
 * selectedIndex on its own, so the listener must set it to move the highlight.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zaldabex.cpd.App
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.isPad

internal class BottomNavigationBar(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    companion object {
        /**
         * Read once from App.instance when the class loads, so App must be initialised first.
         * All bars share this width and paint.
         */
        private val dividerWidth = App.instance.resources.getDimensionPixelOffset(R.dimen.divider_width).toFloat()

        private val dividerPaint = Paint().apply {
            color = ContextCompat.getColor(App.instance, R.color.bottom_bar_divider_color)
            strokeWidth = dividerWidth
        }
    }

    init {
        orientation = HORIZONTAL

        setBackgroundColor(Color.WHITE)
    }

    /**
     * Setting this re-marks every NavigationItemView child. Other child types are dropped before
     * indexing, so the index counts navigation items only. Setting it does not notify callback.
     */
    var selectedIndex = 0
        set(value) {
            field = value
            (0 until childCount)
                .mapNotNull { getChildAt(it) as? NavigationItemView }
                .forEachIndexed { index, view -> view.itemSelected = index == field }
        }

    var callback: OnItemSelectedListener? = null

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // The line is drawn at half the stroke width so the whole stroke stays inside the top
        // edge. A 2 px divider is centred at y = 1 and covers 0 to 2.
        canvas.drawLine(
            0f,
            Companion.dividerWidth / 2,
            this.width.toFloat(),
            Companion.dividerWidth / 2,
            dividerPaint
        )
    }

    interface OnItemSelectedListener {
        fun onItemSelected(position: Int)
    }


    fun setItems(items: List<TabItem>) {
        this.removeAllViews()

        items.withIndex().forEach { (pos, item) ->
            val itemLayoutId = if (context?.isPad() == true) R.layout.layout_navigation_item_land else R.layout.layout_navigation_item
            val itemView =
                LayoutInflater.from(context).inflate(itemLayoutId, this, false) as NavigationItemView

            itemView.bind(item)

            // The current selectedIndex is applied here, so it may be set before or after
            // setItems.
            itemView.itemSelected = pos == selectedIndex
            itemView.setOnClickListener(ItemClickForwarder(pos, this))

            // Zero width with weight 1 splits the bar's width equally among the items.
            val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)

            addView(itemView, layoutParams)
        }
    }
}
