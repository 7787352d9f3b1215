/*
 * Keeps one string table per language, read from the en_us and zh_cn objects. Each table stays
 * null when its key is absent, and other language keys are ignored.
 */
package com.zaldabex.cpd.entity

import com.google.gson.annotations.SerializedName

// 后台配置的国际话文字
class DvtStrings {

    @SerializedName("en_us")
    var enStrings: Map<String, String>? = null
        private set

    @SerializedName("zh_cn")
    var cnStrings: Map<String, String>? = null
        private set

    override fun toString(): String {
        return "DvtStrings(enStrings=$enStrings, cnStrings=$cnStrings)"
    }


}
