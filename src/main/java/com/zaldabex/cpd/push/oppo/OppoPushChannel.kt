/*
 * PushChannel backed by the OPPO SDK's PushManager. It is gated on the manufacturer string and
 * reports the start, the registration id and each payload to PushDispatcher under channelName.
 */
package com.zaldabex.cpd.push.oppo

import android.content.Context
import android.os.Build
import com.zaldabex.cpd.push.PushChannel
import com.zaldabex.cpd.push.PushDispatcher
import com.coloros.mcssdk.PushManager

/**
 * OPPO's push, on OPPO devices only.
 */
class OppoPushChannel : PushChannel {

    override val channelName = "OppoPush"

    /**
     * The match ignores case, so "oppo" and "OPPO" both count, and any other manufacturer keeps
     * this channel off.
     */
    override fun isSupported(context: Context) = Build.MANUFACTURER.equals("OPPO", true)

    override fun start(context: Context) {
        PushDispatcher.onStart(channelName)
        PushManager.register(context, object : PushManager.Listener {
            override fun onRegistered(registrationId: String) {
                PushDispatcher.onRegistered(channelName, registrationId)
            }

            override fun onMessage(payload: String) {
                PushDispatcher.onPushMessage(channelName, payload)
            }
        })
    }
}
