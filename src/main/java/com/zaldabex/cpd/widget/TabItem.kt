package com.zaldabex.cpd.widget

import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.entity.DvtTab

/**
 * The fields can be written only inside the module. The companion setters are the way to set them
 * from outside, and they accept non-null values only.
 */
class TabItem(val tabData: DvtTab) {
    var title: String? = null
        internal set
    var summary: String? = null
        internal set
    var tag: String? = null
        internal set
    var hint: String? = null
        internal set

    var position: Int = 0
        internal set

    /**
     * Looked up from tabData on every read, independent of title.
     */
    val localizedTitle: String
        get() = Configurations.getString(tabData.titleRes)

    companion object {
        fun setSummary(tabItem: TabItem, summary: String) {
            tabItem.summary = summary
        }

        fun setTitle(tabItem: TabItem, title: String) {
            tabItem.title = title
        }

        fun setHint(tabItem: TabItem, hint: String) {
            tabItem.hint = hint
        }

        fun setTag(tabItem: TabItem, tag: String) {
            tabItem.tag = tag
        }
    }
}
