// Stand-in for the Getui push client (vendor SDK, not served): initialize hands the listener a
// fresh registration id on the main thread, and deliver hands it a message payload given to the
// client.
package com.igexin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object PushManager {

    interface Listener {
        fun onRegistered(registrationId: String)
        fun onMessage(payload: String)
    }

    private var listener: Listener? = null

    fun initialize(context: Context, listener: Listener) {
        this.listener = listener
        // Made locally at random; the Getui client gets its id from Getui's servers.
        val registrationId = UUID.randomUUID().toString().replace("-", "")
        Handler(Looper.getMainLooper()).post { listener.onRegistered(registrationId) }
    }

    fun deliver(payload: String) {
        Handler(Looper.getMainLooper()).post { listener?.onMessage(payload) }
    }
}
