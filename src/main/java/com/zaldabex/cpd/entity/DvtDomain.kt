/*
 * Describes one server endpoint as scheme, domain and port strings, with a validity check, a
 * URL-style string form and value equality over all three fields.
 */
package com.zaldabex.cpd.entity

import com.google.gson.annotations.SerializedName

class DvtDomain(
    @SerializedName(value = "scheme") val scheme: String? = null,
    @SerializedName(value = "domain") val domain: String? = null,
    @SerializedName(value = "port") val port: String? = null) {

    // 协议、域名、端口都不为空时才有效
    fun isValid() = !scheme.isNullOrEmpty() && !domain.isNullOrEmpty() && !port.isNullOrEmpty()

    override fun toString() = "$scheme://$domain:$port"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DvtDomain) return false
        return scheme == other.scheme && domain == other.domain && port == other.port
    }

    /**
     * Counts a null field as 0, so domains that are equal by equals always hash alike.
     */
    override fun hashCode(): Int {
        var result = scheme?.hashCode() ?: 0
        result = 31 * result + (domain?.hashCode() ?: 0)
        result = 31 * result + (port?.hashCode() ?: 0)
        return result
    }

}
