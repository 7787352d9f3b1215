package com.zaldabex.cpd.api

import com.zaldabex.cpd.network.ApiClient
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Notification Api client
 */
object NotificationApiClient : NotificationApi {

    /**
     * Built on each use from the current client, so domains applied by ApiClient.init take effect.
     * Retrofit reads the requests from NotificationApi,
     * not from the annotations on these overrides.
     */
    private val api: NotificationApi get() = ApiClient.create<NotificationApi>()

    /**
     * Arguments are passed by position, so their order must follow the interface. brand is sent
     * under the "deviceBrand" key.
     */
    @POST("/v1/app/registernotification")
    @FormUrlEncoded
    override fun registerNotification(
            @Field("token") token: String,
            @Field("registerId") registerId: String,
            @Field("oldRegisterId") oldRegisterId: String?,
            @Field("pushPlatformType") pushPlatformType: Int,
            @Field("appInstanceId") appInstanceId: String,
            @Field("appId") appId: String,
            @Field("osType") osType: Int,
            @Field("deviceBrand") brand: String,
            @Field("isEnabled") isEnabled: Boolean) =
        api.registerNotification(
                token, registerId, oldRegisterId, pushPlatformType,
                appInstanceId, appId, osType, brand, isEnabled)

    /**
     * Forwards unchanged; the result can be null.
     */
    @POST("/v1/app/setnotification")
    @FormUrlEncoded
    override fun setNotification(
        @Field("token") token: String,
        @Field("isEnabled") isEnabled: Boolean,
        @Field("appInstanceId") appInstanceId: String) =
    api.setNotification(token, isEnabled, appInstanceId)

}
