/*
 * Splash screen settings parsed from JSON: an image URL, a display duration and an action URL.
 */
package com.zaldabex.cpd.entity

import com.google.gson.annotations.SerializedName

class DvtSplash {

    @SerializedName("img")
    var imageUrl: String? = null
        private set

    // 时间单位是毫秒
    @SerializedName("duration")
    var durationMs: Long = 0
        private set

    @SerializedName("action")
    var actionUrl: String? = null
        private set

    override fun toString(): String {
        return "DvtSplash(imageUrl=$imageUrl, durationMs=$durationMs, actionUrl=$actionUrl)"
    }


}
