/*
 * Keeps one Retrofit instance with Gson conversion and a coroutine call adapter; services come
 * from whichever instance the last init built.
 */
package com.zaldabex.cpd.network

import android.content.Context
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.zaldabex.cpd.Configurations
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client on the current api domain; init builds it again after the domains change.
 */
object ApiClient {

    private var retrofit: Retrofit? = null

    fun init(context: Context) {
        retrofit = Retrofit.Builder()
                .baseUrl("${Configurations.currentDomains()?.apiDomain}/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build()
    }

    /**
     * retrofit starts null, so calling this before init throws.
     */
    fun <T> create(service: Class<T>): T = retrofit!!.create(service)

    /**
     * The reified shortcut lets callers write create<Api>() without passing the class.
     */
    inline fun <reified T> create(): T = create(T::class.java)
}
