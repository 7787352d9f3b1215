/*
 * Holds a token with its validity flag, last access time, maximum inactive interval and event
 * badge count. It also holds the user's name, organization and avatar, which DvtUser.createFrom
 * copies.
 */
package com.zaldabex.cpd.entity

import com.google.gson.annotations.SerializedName

class VerifiedToken {

    @SerializedName("Token")
    var token: String? = null
        private set

    /**
     * The primitive fields default to false or 0 when their keys are missing from the JSON.
     */
    @SerializedName("Validity")
    var validity: Boolean = false
        private set

    @SerializedName("LastAccessedTime")
    var lastAccessTime: String? = null
        private set

    @SerializedName("MaxInactiveInterval")
    var maxInactiveInterval: Long = 0L
        private set

    @SerializedName("EventBadge")
    var eventBadge: Int = 0
        private set

    @SerializedName("UserName")
    var userName: String? = null
        private set

    @SerializedName("OrganizationName")
    var organizationName: String? = null
        private set

    @SerializedName("Avatar")
    var avatar: String? = null
        private set

    /**
     * Leaves out userName, organizationName and avatar.
     */
    override fun toString(): String {
        return "VerifiedToken(token=$token, validity=$validity, lastAccessTime=$lastAccessTime, maxInactiveInterval=$maxInactiveInterval, eventBadge=$eventBadge)"
    }


}
