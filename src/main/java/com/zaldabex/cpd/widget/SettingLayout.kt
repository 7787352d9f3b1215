/*
 * Builds a settings row from an inflated layout and styled attributes. The row ends either in an
 * arrow with a description, or in a switch that is added and constrained at runtime. Clicks on the
 * row and on the switch both go through rowClickListener. That listener flips the switch and
 * reports onSwitchChanged when a visible switch exists, and otherwise reports onRowClick.
 * Disabling the row stops the callbacks and greys the title and arrow.
 */
package com.zaldabex.cpd.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v7.widget.SwitchCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.helper.FileLogger

@SuppressLint("Recycle")
class SettingLayout(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    var callback: SwitchCallback? = null

    /**
     * Does nothing while the row is disabled. A visible switch takes priority: its state is
     * inverted and the new value is reported, so onRowClick never fires on switch rows.
     */
    private val rowClickListener = View.OnClickListener {
        if (!isEnabled) return@OnClickListener
        val sw = switchView
        if (sw != null && sw.visibility == View.VISIBLE) {
            toggleSwitch(!sw.isChecked)
            callback?.onSwitchChanged(sw.isChecked)
            return@OnClickListener
        }

        callback?.onRowClick()
    }

    private val iconView: ImageView
    private val titleView: TextView
    private val descView: TextView
    private val enterIcon: View
    /**
     * Null on arrow rows, which makes toggleSwitch a no-op there.
     */
    var switchView: SwitchCompat? = null
        private set


    init {
        LayoutInflater.from(context).inflate(R.layout.layout_setting_layout, this, true)
        iconView = findViewById(R.id.icon_view)
        titleView = findViewById(R.id.title_view)
        descView = findViewById(R.id.desc_view)
        enterIcon = findViewById(R.id.enter_icon)

        // A missing title or description leaves that text null, and an icon resource of 0 hides
        // the icon.
        context.obtainStyledAttributes(attrs, R.styleable.SettingLayout).apply {
            // styleable indices: 0 desc, 1 icon, 2 title, 3 accessory
            titleView.text = getString(2)
            descView.text = getString(0)
            val icon = getResourceId(1, 0)
            if (icon != 0) {
                iconView.setImageResource(icon)
                iconView.setVisible(true, true)
            } else {
                iconView.setVisible(false, true)
            }

            // The accessory defaults to 0, which shows the arrow; any other value builds a switch
            // instead.
            val accessory = getInt(3, 0)
            if (accessory == 0) {
                // show arrow image
                enterIcon.visibility = View.VISIBLE
                descView.visibility = View.VISIBLE
            } else {
                // show switch
                switchView = SwitchCompat(context, attrs).also {
                    // A generated id is required because ConstraintSet addresses views by id.
                    it.id = View.generateViewId()
                }
                addView(switchView)

                // Pins the switch to the parent's right edge with the switch margin, and centres
                // it vertically by tying its top and bottom to the parent.
                switchView?.let { sw ->
                    val set = ConstraintSet()
                    val swId = sw.id
                    set.connect(swId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, resources.getDimensionPixelSize(R.dimen.setting_switch_margin))
                    set.connect(swId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
                    set.connect(swId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                    set.constrainWidth(swId, ViewGroup.LayoutParams.WRAP_CONTENT)
                    set.constrainHeight(swId, ViewGroup.LayoutParams.WRAP_CONTENT)
                    set.applyTo(this@SettingLayout)
                }

                // delegate to layout
                switchView?.apply {
                    setOnClickListener {
                        // Inverts the checked state here; rowClickListener then inverts it again
                        // through toggleSwitch before reporting the resulting value to
                        // onSwitchChanged.
                        switchView!!.isChecked = !switchView!!.isChecked
                        if (!this@SettingLayout.isEnabled) return@setOnClickListener
                        rowClickListener.onClick(this@SettingLayout)
                    }
                }
                switchView!!.visibility = View.VISIBLE
                enterIcon.visibility = View.GONE
                descView.visibility = View.GONE
            }
            recycle()
        }

        setOnClickListener(rowClickListener)
    }

    var descText
        get() = descView.text?.toString()
        set(value) {
            descView.text = value
        }

    var titleText
        get() = titleView.text?.toString()
        set(value) {
            titleView.text = value
        }

    /**
     * Visually, only the arrow's alpha and the title colour change. The description and the switch
     * keep their look, but rowClickListener stops reacting.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        enterIcon.alpha = if (enabled) 1f else .5f
        val color = if (enabled) 0xff999999.toInt() else Color.LTGRAY
        titleView.setTextColor(color)

    }

    /**
     * Sets the state without notifying callback, and logs only when FileLogger is enabled.
     */
    fun toggleSwitch(on: Boolean) {
        val sw = switchView ?: return
        if (FileLogger.isEnabled())
            FileLogger.info(TAG, "toggleSwitch, on: $on, ischecked: ${sw.isChecked}")
        sw.isChecked = on
    }

    interface SwitchCallback {
        fun onRowClick()
        fun onSwitchChanged(checked: Boolean)
    }

    /**
     * Empty implementations, so a subclass can override only the event it needs.
     */
    open class SwitchCallbackAdapter : SwitchCallback {
        override fun onRowClick() {

        }

        override fun onSwitchChanged(checked: Boolean) {
        }

    }

    companion object {
        private const val TAG = "SettingLayout"
    }
}
