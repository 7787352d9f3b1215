/*
 * Offers AppApi as a singleton that forwards each call to a proxy obtained through
 * ApiClient.create, so callers need no instance of their own. Results, Deferreds and exceptions
 * pass back unchanged.
 */
package com.zaldabex.cpd.api

import com.zaldabex.cpd.network.ApiClient
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * App Api client
 */
object AppApiClient : AppApi {

    /**
     * Built on each use from the current client, so domains applied by ApiClient.init take effect.
     * Every override below only forwards to this proxy.
     */
    private val api: AppApi get() = ApiClient.create<AppApi>()

    /**
     * Each override returns the proxy's result as is. These annotations mirror AppApi and must be
     * kept in step with it when either side changes.
     */
    @GET("/v1/app/getconfig")
    override fun getConfig() = api.getConfig()

    @POST("/v1/app/verifytoken")
    @FormUrlEncoded
    override fun verifyToken(@Field("token") token: String) = api.verifyToken(token)

    /**
     * positionId fills the slot that AppApi names position, and a null token is forwarded
     * unchanged.
     */
    @GET("v1/app/getvideomonitortoken")
    override fun getVideoMonitorToken(@Query("positionid") positionId: String, @Query("token") token: String?) =
            api.getVideoMonitorToken(positionId, token)

    @GET("/v1/app/getvercode")
    override fun getVerCode(@Query("token") token: String, @Query("verCodeId") codeId: String,
                            @Query("appInstanceId") instanceId: String) =
            api.getVerCode(token, codeId, instanceId)

    @GET("/v1/app/getaccountinfo")
    override fun getAccountInfo(@Query("token") token: String) = api.getAccountInfo(token)

    @POST("v1/app/logoff")
    @FormUrlEncoded
    override suspend fun logoff(@Field("token") token: String?, @Field("appInstanceId") appInstanceId: String?) {
        // Suspends until the proxy's logoff finishes; any failure propagates to the caller.
        api.logoff(token, appInstanceId)
    }
}
