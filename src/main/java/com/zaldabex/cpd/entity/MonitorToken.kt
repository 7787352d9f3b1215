/*
 * Holds an access token with its expiry time, an app key, a device serial and a camera number, all
 * parsed from JSON.
 */
package com.zaldabex.cpd.entity

import com.google.gson.annotations.SerializedName

class MonitorToken {

    @SerializedName("AccessToken")
    var accessToken: String? = null
        private set

    @SerializedName("ExpiredTime")
    var expiredTime: Long = 0
        private set

    @SerializedName("AppKey")
    var appKey: String? = null
        private set

    @SerializedName("DeviceSerial")
    var serial: String? = null
        private set

    @SerializedName("CameraNo")
    var cameraNum: Int = 0
        private set

    /**
     * Checks only the three strings; expiredTime and cameraNum are not examined, so a token counts
     * as valid whatever its expiry.
     */
    val valid
        get() = !accessToken.isNullOrEmpty() && !appKey.isNullOrEmpty() && !serial.isNullOrEmpty()

    override fun toString(): String {
        return "MonitorToken(accessToken=$accessToken, expiredTime=$expiredTime, appKey=$appKey, serial=$serial, cameraNum=$cameraNum)"
    }


}
