/*
 * PushChannel backed by the Getui SDK. isSupported always returns true, and start reports the
 * channel to PushDispatcher before registering a listener. That listener forwards the registration
 * id and each raw payload to PushDispatcher, tagged with channelName.
 */
package com.zaldabex.cpd.push.getui

import android.content.Context
import com.zaldabex.cpd.push.PushChannel
import com.zaldabex.cpd.push.PushDispatcher
import com.igexin.sdk.PushManager

/**
 * Getui's push keeps its own connection, so it runs on any device.
 */
class GetuiPushChannel : PushChannel {

    /**
     * The tag PushDispatcher receives with every callback from this channel.
     */
    override val channelName = "GetuiPush"

    override fun isSupported(context: Context) = true

    override fun start(context: Context) {
        PushDispatcher.onStart(channelName)
        PushManager.initialize(context, object : PushManager.Listener {
            override fun onRegistered(registrationId: String) {
                PushDispatcher.onRegistered(channelName, registrationId)
            }

            override fun onMessage(payload: String) {
                PushDispatcher.onPushMessage(channelName, payload)
            }
        })
    }
}
