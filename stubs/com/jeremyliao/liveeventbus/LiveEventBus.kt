// Stand-in for the LiveEventBus library (not served): keyed event channels over android.arch LiveData,
// with only the members the app calls.
package com.jeremyliao.liveeventbus

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.os.Handler
import android.os.Looper

object LiveEventBus {

    private val channels = HashMap<String, Channel<Any>>()
    private val config = Config()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> get(key: String, type: Class<T>): Channel<T> =
        channels.getOrPut(key) { Channel() } as Channel<T>

    fun get(key: String): Channel<Any> = get(key, Any::class.java)

    fun config() = config

    class Config {
        var alwaysActive = false
            private set
        var autoClear = false
            private set

        fun lifecycleObserverAlwaysActive(active: Boolean) = apply { alwaysActive = active }

        fun autoClear(clear: Boolean) = apply { autoClear = clear }
    }

    class Channel<T> {
        private val liveData = MutableLiveData<T>()
        private var version = 0

        fun post(value: T) {
            if (Looper.myLooper() == Looper.getMainLooper()) set(value)
            else Handler(Looper.getMainLooper()).post { set(value) }
        }

        private fun set(value: T) {
            version++
            liveData.value = value
        }

        /** Only values posted after this call reach the observer. */
        fun observe(owner: LifecycleOwner, observer: Observer<T>) {
            val start = version
            var seen = start
            liveData.observe(owner, Observer { value ->
                if (version > start && version != seen) {
                    seen = version
                    observer.onChanged(value)
                }
            })
        }

        /** Also hands the last value posted before this call to the observer. */
        fun observeSticky(owner: LifecycleOwner, observer: Observer<T>) {
            liveData.observe(owner, observer)
        }
    }
}
