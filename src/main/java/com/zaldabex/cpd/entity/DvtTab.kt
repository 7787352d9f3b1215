package com.zaldabex.cpd.entity

import com.zaldabex.cpd.R
import com.google.gson.annotations.SerializedName

class DvtTab {

    companion object {

        const val ID_HOME = "home"
        const val ID_ALERT = "alert"
        const val ID_SCAN = "scan"
        const val ID_PROFILE = "profile"

        /**
         * The unselected and selected drawables are kept in two maps with the same four keys.
         */
        private val idToDefaultIconRes = mapOf(ID_HOME to R.drawable.tab_home_normal,
                ID_ALERT to R.drawable.tab_alarm_normal, ID_SCAN to R.drawable.tab_scancode_normal,
                ID_PROFILE to R.drawable.tab_set_normal)

        private val idToDefaultSelectedIconRes = mapOf(ID_HOME to R.drawable.tab_home_selected,
                ID_ALERT to R.drawable.tab_alarm_selected, ID_SCAN to R.drawable.tab_scancode_selected,
                ID_PROFILE to R.drawable.tab_set_selected)

        fun getDefaultIconById(id: String?) = if (!idToDefaultIconRes.contains(id)) "" else "res:///${idToDefaultIconRes[id]}"

        fun getDefaultSelectedIconById(id: String?) = if (!idToDefaultSelectedIconRes.contains(id)) "" else "res:///${idToDefaultSelectedIconRes[id]}"

    }

    @SerializedName("id")
    var id: String? = null
        private set

    /**
     * Holds a resource name as a string, not an int resource id.
     */
    @SerializedName("title_res_id")
    var titleRes: String? = null
        private set

    @SerializedName("selected_icon")
    var selectedIcon: String? = null
        private set

    @SerializedName("unselected_icon")
    var unSelectedIcon: String? = null
        private set

    @SerializedName("badge_notification_id")
    var badgeNotificationId: String? = null
        private set

    override fun toString(): String {
        return "DvtTab(id=$id, titleRes=$titleRes, selectedIcon=$selectedIcon, unSelectedIcon=$unSelectedIcon, badgeNotificationId=$badgeNotificationId)"
    }

}
