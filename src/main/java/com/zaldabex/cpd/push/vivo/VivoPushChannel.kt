/*
 * PushChannel backed by the vivo PushClient. It is gated on the manufacturer string and reports
 * the start, the registration id and each payload to PushDispatcher under channelName.
 */
package com.zaldabex.cpd.push.vivo

import android.content.Context
import android.os.Build
import com.zaldabex.cpd.push.PushChannel
import com.zaldabex.cpd.push.PushDispatcher
import com.vivo.push.PushClient

/**
 * vivo's push, on vivo devices only.
 */
class VivoPushChannel : PushChannel {

    override val channelName = "VivoPush"

    /**
     * The match ignores case, so "VIVO" counts too, and any other manufacturer keeps this channel
     * off.
     */
    override fun isSupported(context: Context) = Build.MANUFACTURER.equals("vivo", true)

    override fun start(context: Context) {
        PushDispatcher.onStart(channelName)
        PushClient.turnOnPush(context, object : PushClient.Listener {
            override fun onRegistered(registrationId: String) {
                PushDispatcher.onRegistered(channelName, registrationId)
            }

            override fun onMessage(payload: String) {
                PushDispatcher.onPushMessage(channelName, payload)
            }
        })
    }
}
