/*
 * Shows one bottom-navigation tab: an icon, a localized title and an optional count badge, all
 * filled from a TabItem by bind. The child views are looked up in onFinishInflate. bind remembers
 * the item, so changing itemSelected binds it again with the selected or normal artwork.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.widget.TextView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.setImageUriOr
import com.zaldabex.cpd.device.setVisible
import com.facebook.drawee.view.SimpleDraweeView

class NavigationItemView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    companion object {
        /**
         * Local drawables keyed by tabData.id. Ids outside these four keys get no local icon.
         */
        private val normalIcons : Map<String, Int> = mapOf(
            "home" to R.drawable.tab_home_normal,
            "alert" to R.drawable.tab_alarm_normal,
            "scan" to R.drawable.tab_scancode_normal,
            "profile" to R.drawable.tab_set_normal
        )
        private val selectedIcons : Map<String, Int> = mapOf(
            "home" to R.drawable.tab_home_selected,
            "alert" to R.drawable.tab_alarm_selected,
            "scan" to R.drawable.tab_scancode_selected,
            "profile" to R.drawable.tab_set_selected
        )
    }
    var currentItem : TabItem? = null

    /**
     * Setting this before any bind only stores the flag, and the icon changes on the next bind.
     */
    var itemSelected = false
        set(value) {
            field = value
            currentItem?.let {
                bind(it)
            }
        }

    private var iconView : SimpleDraweeView? = null
    private var contentView : TextView? = null
    private var dotView : DotView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // In edit mode the views stay null, and every use in bind is a safe call, so bind then
        // changes nothing on screen.
        if (!isInEditMode) {
            iconView = findViewById(R.id.icon_view)
            contentView = findViewById(R.id.content_view)
            dotView = findViewById(R.id.dot_view)
        }
    }

    fun bind(item: TabItem) {
        currentItem = item
        if (itemSelected) {
            // The local drawable is set first. After it, setImageUriOr receives the remote icon
            // and its default for the same selected state.
            if (selectedIcons.containsKey(item.tabData.id)) {
                iconView?.setActualImageResource(selectedIcons[item.tabData.id]!!)
            }
        } else {
            if (normalIcons.containsKey(item.tabData.id)) {
                iconView?.setActualImageResource(normalIcons[item.tabData.id]!!)
            }
        }
        iconView?.setImageUriOr(if (itemSelected) item.selectedIcon else item.icon, if (itemSelected) item.defaultSelectedIcon else item.defaultIcon)

        contentView?.let {
            it.text = item.localizedTitle
        }

        // Only a positive count shows the badge with that count. Zero or negative hides it.
        if (item.badgeCount > 0) {
            dotView?.apply {
                setVisible(true, true)
                count = item.badgeCount
            }
        } else {
            dotView?.apply {
                setVisible(false, true)
            }
        }
    }
}
