/*
 * Pairs a type string with a url string for one entry of the configuration's uris map.
 */
package com.zaldabex.cpd.entity

import com.google.gson.annotations.SerializedName

class DvtUri {

    @SerializedName("type")
    var type: String? = null
        private set

    @SerializedName("url")
    var url: String? = null
        private set

    override fun toString(): String {
        return "DvtUri(type=$type, url=$url)"
    }


}
