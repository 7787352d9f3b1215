/*
 * Title bar with a title and back, close, refresh and cloud-config buttons. XML attributes choose
 * the title, colours and which buttons start visible, and are read only outside the layout editor.
 * updateVisibility can change the buttons later. The bar itself is the click listener for all four
 * buttons and forwards each click to every registered TitleBarListener, in the order they were
 * added. Back is the only button with a fallback: with no listener it finishes the hosting
 * Activity.
 */
package com.zaldabex.cpd.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.setVisible

@SuppressLint("Recycle")
internal class CommonTitleBar(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), View.OnClickListener {
    val titleView: TextView
    val backIconView: ImageView
    val closeIconView: ImageView
    val refreshView: ImageView
    private val rightSpace: View
    private val leftSpace: View
    /**
     * LinkedHashSet keeps insertion order for callbacks and ignores a second add of the same
     * listener.
     */
    private val listeners: MutableSet<TitleBarListener> = LinkedHashSet()
    private val cloudConfigButton: View

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_common_title_bar, this, true)

        titleView = findViewById(R.id.title_view)
        backIconView = findViewById(R.id.back_icon_view)
        closeIconView = findViewById(R.id.close_icon_view)
        refreshView = findViewById(R.id.refresh_view)
        rightSpace = findViewById(R.id.right_space)
        leftSpace = findViewById(R.id.left_space)
        cloudConfigButton = findViewById(R.id.cloudConfigButton)

        closeIconView.setOnClickListener(this)
        backIconView.setOnClickListener(this)
        refreshView.setOnClickListener(this)
        cloudConfigButton.setOnClickListener(this)

        // isInEditMode is true in the layout editor preview, where attribute reading is skipped
        // and the inflated defaults stay.
        if (!isInEditMode) {
            context.obtainStyledAttributes(attrs, R.styleable.CommonTitleBar).run {
                // An empty title attribute is ignored, leaving the layout's own text.
                getString(6)?.let {
                    if (it.isNotEmpty()) {
                        title = it
                    }
                }

                // Defaults: back and title shown, close and refresh hidden.
                val showBack = getBoolean(2, true)
                val showClose = getBoolean(3, false)
                val showRefresh = getBoolean(4, false)
                val showTitleView = getBoolean(5, true)

                val textColor = getColor(1, Color.BLACK)
                titleView.setTextColor(textColor)
                // Only the back and close icons take the text colour; refresh keeps its own.
                backIconView.setImageTintList(ColorStateList.valueOf(textColor))
                closeIconView.setImageTintList(ColorStateList.valueOf(textColor))

                // Int.MAX_VALUE marks an unset background attribute
                val background = getColor(0, Int.MAX_VALUE)
                setBackgroundColor(if (background == Int.MAX_VALUE) Color.WHITE else background)

                // spacing is false here, so the right side counts only refresh.
                updateVisibility(showBack, showClose, showTitleView, showRefresh, false)

                recycle()
            }
        }
    }

    fun addListener(listener: TitleBarListener) {
        listeners.add(listener)
    }

    /**
     * INVISIBLE and GONE both read as not shown.
     */
    fun getShowCloudConfig(): Boolean = cloudConfigButton.visibility == VISIBLE

    fun setShowCloudConfig(show: Boolean) {
        cloudConfigButton.setVisible(show, true)
    }

    var title: String?
        get() = titleView.text.toString()
        set(value) {
            titleView.text = value
        }

    fun updateVisibility(showBack: Boolean, showClose: Boolean, showTitleView: Boolean, showRefresh: Boolean, spacing: Boolean) {
        backIconView.setVisible(showBack, true)
        closeIconView.setVisible(showClose, true)
        refreshView.setVisible(showRefresh, true)
        titleView.setVisible(showTitleView, true)

        leftSpace.setVisible(false, true)
        rightSpace.setVisible(false, true)

        // The counts are only compared with zero. If any button on either side or spacing is on,
        // both spacers appear together; with everything off, both stay hidden. For example,
        // showBack alone still shows the right spacer.
        val leftSpaceCount = (if (showBack) 1 else 0) + (if (showClose) 1 else 0)
        val rightSpaceCount = (if (showRefresh) 1 else 0) + (if (spacing) 1 else 0)

        if (leftSpaceCount > 0 || rightSpaceCount > 0) {
            leftSpace.setVisible(true, true)
            rightSpace.setVisible(true, true)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // With no listeners, back finishes the context if it is an Activity; otherwise nothing
            // happens.
            R.id.back_icon_view -> if (listeners.isNotEmpty()) {
                listeners.forEach { it.onBackClick() }
            } else {
                context.let { if (it is Activity) it.finish() }
            }

            // Close, refresh and cloud-config do nothing when no listener is registered.
            R.id.close_icon_view -> listeners.forEach { it.onCloseClick() }

            R.id.cloudConfigButton -> listeners.forEach { it.onCloudConfigClick() }

            R.id.refresh_view -> listeners.forEach { it.onRefreshClick() }
        }
    }

    internal interface TitleBarListener {
        fun onBackClick()

        fun onCloseClick()

        /**
         * Refresh and cloud-config have empty defaults, so implementers need only supply back and
         * close.
         */
        fun onRefreshClick() {}

        fun onCloudConfigClick() {}
    }
}
