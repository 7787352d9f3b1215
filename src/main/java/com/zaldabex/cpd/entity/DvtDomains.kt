/*
 * Groups the web, api and resource endpoints read from the configuration's domains object.
 */
package com.zaldabex.cpd.entity

import com.google.gson.annotations.SerializedName

class DvtDomains(
    @SerializedName("web") val webDomain: DvtDomain? = null,
    @SerializedName("api") val apiDomain: DvtDomain? = null,
    @SerializedName("resource") val resourceDomain: DvtDomain? = null) {

    /**
     * A missing domain makes the ?. call yield null, and null == true is false, so all three must
     * be present and valid.
     */
    fun isValid(): Boolean {
        return webDomain?.isValid() == true && apiDomain?.isValid() == true && resourceDomain?.isValid() == true
    }

    override fun toString(): String {
        return "DvtDomains(webDomain=$webDomain, apiDomain=$apiDomain, resourceDomain=$resourceDomain)"
    }
}
