// Stand-in for the Huawei push client (vendor SDK, not served), which connects from an Activity:
// connect hands the listener a fresh registration id on the main thread, and deliver hands it a
// message payload given to the client.
package com.huawei.hms.push

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.UUID

object HmsPushClient {

    interface Listener {
        fun onRegistered(registrationId: String)
        fun onMessage(payload: String)
    }

    private var listener: Listener? = null

    fun connect(activity: Activity, listener: Listener) {
        this.listener = listener
        // Made locally at random; the Huawei client gets its token from Huawei's push servers.
        val registrationId = UUID.randomUUID().toString().replace("-", "")
        Handler(Looper.getMainLooper()).post { listener.onRegistered(registrationId) }
    }

    fun deliver(payload: String) {
        Handler(Looper.getMainLooper()).post { listener?.onMessage(payload) }
    }
}
