/*
 * Carries a user's name, organization name and avatar, either parsed from JSON or copied from a
 * VerifiedToken.
 */
package com.zaldabex.cpd.entity

import com.google.gson.annotations.SerializedName

class DvtUser(@SerializedName("UserName") val userName: String?,
              @SerializedName("OrganizationName") val organName: String?,
              @SerializedName("Avatar") val avatar: String?) {


    companion object {

        /**
         * Copies the three matching fields, which use the same JSON keys as in VerifiedToken.
         */
        fun createFrom(token: VerifiedToken) =
                DvtUser(token.userName, token.organizationName, token.avatar)

    }



}
