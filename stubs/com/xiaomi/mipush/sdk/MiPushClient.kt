// Stand-in for the Xiaomi push client (vendor SDK, not served): registerPush hands the listener a
// fresh registration id on the main thread, and deliver hands it a message payload given to the
// client.
package com.xiaomi.mipush.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object MiPushClient {

    interface Listener {
        fun onRegistered(registrationId: String)
        fun onMessage(payload: String)
    }

    private var listener: Listener? = null

    fun registerPush(context: Context, listener: Listener) {
        this.listener = listener
        // Random local UUID, unlike MiPush, where Xiaomi's push server assigns it.
        val registrationId = UUID.randomUUID().toString().replace("-", "")
        Handler(Looper.getMainLooper()).post { listener.onRegistered(registrationId) }
    }

    fun deliver(payload: String) {
        Handler(Looper.getMainLooper()).post { listener?.onMessage(payload) }
    }
}
