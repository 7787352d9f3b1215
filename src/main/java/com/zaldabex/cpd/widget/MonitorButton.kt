/*
 * A vertical icon-over-title button, built by inflating layout_monitor_button into itself, with
 * its icon and title taken from its styleable attributes. The checked flag is mirrored onto the
 * image view's selected state, and setIcon swaps the image at runtime.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.support.annotation.DrawableRes
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zaldabex.cpd.R

class MonitorButton : LinearLayout {

    companion object {
        private const val TAG = "MonitorButton"
    }

    private var imageView: ImageView? = null
    private var titleView : TextView? = null

    var checked : Boolean = false
        set(value) {
            field = value
            // Only the image view gets the selected state; the title view is left unchanged.
            imageView?.apply {
                isSelected = value
            }
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = LinearLayout.VERTICAL
        LayoutInflater.from(context).inflate(R.layout.layout_monitor_button, this, true)
        imageView = findViewById(R.id.image_view)
        titleView = findViewById(R.id.title_view)

        context.obtainStyledAttributes(attrs,
            R.styleable.MonitorButton).also {
            // The icon resource is set unconditionally, with 0 when the attribute is absent. The
            // title below is set only for a non-zero id.
            it.getResourceId(0, 0).let {
                imageView?.apply {
                    setImageResource(it)
                }
            }

            it.getResourceId(1, 0).let {
                if (it != 0) {
                    titleView?.apply {
                        setText(it)
                    }
                }
            }

            // Recycled once both values are read, so the typed array must not be used after this.
            it.recycle()
        }
    }

    fun setIcon(@DrawableRes iconRes: Int) {
        imageView?.apply {
            setImageResource(iconRes)
        }
    }
}
