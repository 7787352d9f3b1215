/*
 * PushChannel backed by MiPushClient. It is gated on the manufacturer string and reports the
 * start, the registration id and each payload to PushDispatcher under channelName.
 */
package com.zaldabex.cpd.push.xiaomi

import android.content.Context
import android.os.Build
import com.zaldabex.cpd.push.PushChannel
import com.zaldabex.cpd.push.PushDispatcher
import com.xiaomi.mipush.sdk.MiPushClient

/**
 * Xiaomi's push, on Xiaomi devices only.
 */
class XiaomiPushChannel : PushChannel {

    override val channelName = "XiaomiPush"

    /**
     * The match ignores case, so "xiaomi" counts too, and any other manufacturer keeps this
     * channel off.
     */
    override fun isSupported(context: Context) = Build.MANUFACTURER.equals("Xiaomi", true)

    override fun start(context: Context) {
        PushDispatcher.onStart(channelName)
        MiPushClient.registerPush(context, object : MiPushClient.Listener {
            override fun onRegistered(registrationId: String) {
                PushDispatcher.onRegistered(channelName, registrationId)
            }

            override fun onMessage(payload: String) {
                PushDispatcher.onPushMessage(channelName, payload)
            }
        })
    }
}
