/*
 * Declares Retrofit endpoints for app configuration, token checks, video monitor tokens,
 * verification codes, account info and log-off. Most calls return a Deferred that the caller
 * awaits for the parsed entity. logoff instead suspends and returns nothing, so callers see only
 * completion or a thrown exception.
 */
package com.zaldabex.cpd.api

import com.zaldabex.cpd.entity.AppConfiguration
import com.zaldabex.cpd.entity.DvtUser
import com.zaldabex.cpd.entity.MonitorToken
import com.zaldabex.cpd.entity.VerCode
import com.zaldabex.cpd.entity.VerifiedToken
import kotlinx.coroutines.Deferred
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * App Api
 */
interface AppApi {

    /**
     * Get app configuration
     */
    @GET("/v1/app/getconfig")
    fun getConfig(): Deferred<AppConfiguration>

    /**
     * verify token
     */
    @POST("/v1/app/verifytoken")
    @FormUrlEncoded
    fun verifyToken(@Field("token") token: String): Deferred<VerifiedToken>


    /**
     * Unlike most paths here, this one has no leading slash, so Retrofit resolves it against the
     * base URL's path rather than the host root. A null token is left out of the query.
     */
    @GET("v1/app/getvideomonitortoken")
    fun getVideoMonitorToken(@Query("positionid") position: String, @Query("token") token: String?): Deferred<MonitorToken>

    /**
     * Get Ver Code
     */
    @GET("/v1/app/getvercode")
    fun getVerCode(
            @Query("token") token: String,
            @Query("verCodeId") verCodeId: String,
            @Query("appInstanceId") appInstanceId: String): Deferred<VerCode>

    /**
     * Get logined user info
     */
    @GET("/v1/app/getaccountinfo")
    fun getAccountInfo(@Query("token") token: String): Deferred<DvtUser>

    /**
     * notify server to log off
     */
    @POST("v1/app/logoff")
    @FormUrlEncoded
    suspend fun logoff(
        @Field("token") token: String?,
        @Field("appInstanceId") appInstanceId: String?)
}
