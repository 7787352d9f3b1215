/*
 * Declares two form-encoded POST endpoints: one registers a device's push id, and the other
 * switches notifications on or off for an app instance. Both return a Deferred NotifyResult that
 * may be null.
 */
package com.zaldabex.cpd.api

import kotlinx.coroutines.Deferred
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Notification Api
 */
interface NotificationApi {
    /**
     * A null oldRegisterId is omitted from the form, Booleans are sent as true or false text, and
     * pushPlatformType takes numbers like those in platformTypes.
     */
    @POST("/v1/app/registernotification")
    @FormUrlEncoded
    fun registerNotification(
            @Field("token") token: String,
            @Field("registerId") registerId: String,
            @Field("oldRegisterId") oldRegisterId: String?,
            @Field("pushPlatformType") pushPlatformType: Int,
            @Field("appInstanceId") appInstanceId: String,
            @Field("appId") appId: String,
            @Field("osType") osType: Int,
            @Field("deviceBrand") deviceBrand: String,
            @Field("isEnabled") isEnabled: Boolean
    ): Deferred<NotifyResult?>

    @POST("/v1/app/setnotification")
    @FormUrlEncoded
    fun setNotification(
            @Field("token") token: String,
            @Field("isEnabled") isEnabled: Boolean,
            @Field("appInstanceId") appInstanceId: String
    ): Deferred<NotifyResult?>
}
