/*
 * A row with a label, an optional icon and a tick mark, inflated from one layout and given the
 * theme's selectable background for touch feedback. XML attributes from the ComboView styleable
 * set the initial text, checked state and icon. After that, checked, text and icon write straight
 * to the child views.
 */
package com.zaldabex.cpd.widget

import android.annotation.SuppressLint
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.setVisible

@SuppressLint("Recycle")
internal class ComboView(context: Context?, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private val tickView: View
    private val contentView: TextView
    private val iconView: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_combo_item, this, true)

        tickView = findViewById(R.id.tick_view)
        contentView = findViewById(R.id.combo_content_view)
        iconView = findViewById(R.id.combo_icon_view)

        setBackgroundResource(TypedValue().apply {
            getContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, this, true)
        }.resourceId)

        // Indexes are positions in the ComboView styleable: 1 is the text, 0 the checked flag
        // (default false) and 2 an optional drawable. The icon is shown only when a drawable is
        // given.
        context?.obtainStyledAttributes(attrs, R.styleable.ComboView)?.run {
            text = getString(1)
            checked = getBoolean(0, false)

            getDrawable(2)?.let {
                iconView.setImageDrawable(it)
                iconView.setVisible(true, true)
            }

            recycle()
        }
    }

    var checked: Boolean = false
        set(value) {
            field = value
            // INVISIBLE rather than GONE keeps the tick's space, so the text does not shift when
            // toggled.
            tickView.visibility = if (value) VISIBLE else INVISIBLE
        }

    var text: String?
        get() = contentView.text?.toString()
        set(value) {
            contentView.text = value
        }

    var icon: Int = 0
        set(value) {
            field = value
            // Takes a drawable resource id and also makes the icon visible.
            iconView.setImageResource(value)
            iconView.setVisible(true, true)
        }
}
