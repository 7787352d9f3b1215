/*
 * Gson target for a push payload; keys missing from the JSON leave their field null, or count at
 * 0.
 */
package com.zaldabex.cpd.push

import com.google.gson.annotations.SerializedName

class PushInfo {

    @SerializedName("title")
    var title: String? = null

    @SerializedName("content")
    var content: String? = null

    @SerializedName("action_url")
    var actionUrl: String? = null

    @SerializedName("badge_notification_id")
    var badgeNotificationId: String? = null

    @SerializedName("count")
    var count: Int = 0

}
