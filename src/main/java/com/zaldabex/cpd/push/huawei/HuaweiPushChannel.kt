/*
 * PushChannel backed by HmsPushClient. It is enabled only when the manufacturer string matches,
 * and it reports the start, the registration id and each raw payload to PushDispatcher under
 * channelName.
 */
package com.zaldabex.cpd.push.huawei

import android.app.Activity
import android.content.Context
import android.os.Build
import com.huawei.hms.push.HmsPushClient
import com.zaldabex.cpd.push.PushChannel
import com.zaldabex.cpd.push.PushDispatcher

/**
 * Huawei's push, on EMUI devices only. Its client connects from an Activity, so start needs one.
 */
class HuaweiPushChannel : PushChannel {

    companion object {
        /**
         * Compared ignoring case, so "huawei" matches as well.
         */
        val isEmui: Boolean
            get() = Build.MANUFACTURER.equals("HUAWEI", true)
    }

    override val channelName = "HuaweiPush"

    override fun isSupported(context: Context) = isEmui

    override fun start(context: Context) {
        PushDispatcher.onStart(channelName)
        // The cast throws ClassCastException for a non-Activity context, so callers must pass an
        // Activity here.
        HmsPushClient.connect(context as Activity, object : HmsPushClient.Listener {
            override fun onRegistered(registrationId: String) {
                PushDispatcher.onRegistered(channelName, registrationId)
            }

            override fun onMessage(payload: String) {
                PushDispatcher.onPushMessage(channelName, payload)
            }
        })
    }
}
