/*
 * Contract every push provider implements: a name, a device-support check, and startup.
 */
package com.zaldabex.cpd.push

import android.content.Context

interface PushChannel {

    val channelName: String

    fun isSupported(context: Context): Boolean

    fun start(context: Context)

}
