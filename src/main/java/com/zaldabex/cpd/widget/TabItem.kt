/*
 * Holds a tab's data together with its icon strings and badge count. The title is resolved from
 * tabData each time it is read.
 */
package com.zaldabex.cpd.widget

import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.entity.DvtTab

class TabItem(val tabData: DvtTab) {
    var icon: String? = null
        internal set
    var selectedIcon: String? = null
        internal set
    var defaultIcon: String? = null
        internal set
    var defaultSelectedIcon: String? = null
        internal set

    var badgeCount: Int = 0
        internal set

    /**
     * Looked up from tabData on every read, independent of the icons.
     */
    val localizedTitle: String
        get() = Configurations.getString(tabData.titleRes)

    /**
     * The four icon setters are internal, so these public functions are the only way to change
     * them from outside the module; badgeCount has no such function.
     */
    companion object {
        fun setSelectedIcon(tabItem: TabItem, selectedIcon: String) {
            tabItem.selectedIcon = selectedIcon
        }

        fun setIcon(tabItem: TabItem, icon: String) {
            tabItem.icon = icon
        }

        fun setDefaultSelectedIcon(tabItem: TabItem, defaultSelectedIcon: String) {
            tabItem.defaultSelectedIcon = defaultSelectedIcon
        }

        fun setDefaultIcon(tabItem: TabItem, defaultIcon: String) {
            tabItem.defaultIcon = defaultIcon
        }
    }
}
