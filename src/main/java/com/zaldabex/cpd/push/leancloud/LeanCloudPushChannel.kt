/*
 * PushChannel backed by LeanCloud's PushService. isSupported always returns true, and start
 * reports the channel to PushDispatcher before subscribing. The listener forwards the registration
 * id and each raw payload to PushDispatcher, tagged with channelName.
 */
package com.zaldabex.cpd.push.leancloud

import android.content.Context
import com.zaldabex.cpd.push.PushChannel
import com.zaldabex.cpd.push.PushDispatcher
import com.avos.avoscloud.PushService

/**
 * LeanCloud's push keeps its own connection, so it runs on any device.
 */
class LeanCloudPushChannel : PushChannel {

    /**
     * The tag PushDispatcher receives with every callback from this channel.
     */
    override val channelName = "LeanCloudPush"

    override fun isSupported(context: Context) = true

    override fun start(context: Context) {
        PushDispatcher.onStart(channelName)
        PushService.subscribe(context, object : PushService.Listener {
            override fun onRegistered(registrationId: String) {
                PushDispatcher.onRegistered(channelName, registrationId)
            }

            override fun onMessage(payload: String) {
                PushDispatcher.onPushMessage(channelName, payload)
            }
        })
    }
}
