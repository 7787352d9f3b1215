/*
 * Reads and writes boolean and string values in the app-wide "default" private preferences file.
 * Each accessor uses App.instance's context by default.
 */
package com.zaldabex.cpd.helper

import android.content.Context
import android.content.SharedPreferences
import com.zaldabex.cpd.App

object PrefsStore {

    // default shared pref along the whole app
    fun getPreferences(context: Context = App.instance): SharedPreferences {
        return context.getSharedPreferences("default", Context.MODE_PRIVATE)
    }


    /**
     * apply() saves the change in memory at once and writes it to disk in the background.
     */
    fun setBoolean(key: String, value: Boolean) = getPreferences().edit().putBoolean(key, value).apply()
    fun getBoolean(key: String, defValue: Boolean) = getPreferences().getBoolean(key, defValue)


    fun setString(key: String, value: String) = getPreferences().edit().putString(key, value).apply()
    fun getString(key: String, defValue: String?) = getPreferences().getString(key, defValue)

}
