// Stand-in for the LiveEventBus library (not served): keyed event channels over android.arch LiveData,
// with only the members the app calls.
package com.jeremyliao.liveeventbus

import android.arch.lifecycle.GenericLifecycleObserver
import android.arch.lifecycle.Lifecycle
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
        channels.getOrPut(key) { Channel(key) } as Channel<T>

    fun get(key: String): Channel<Any> = get(key, Any::class.java)

    fun config() = config

    @Synchronized
    private fun remove(key: String, channel: Channel<*>) {
        if (channels[key] === channel) channels.remove(key)
    }

    class Config {
        /** Observers also get events while their owner is created but not started. */
        var alwaysActive = false
            private set
        /** A channel whose last observer goes away is dropped, with its last value. */
        var autoClear = false
            private set

        fun lifecycleObserverAlwaysActive(active: Boolean) = apply { alwaysActive = active }

        fun autoClear(clear: Boolean) = apply { autoClear = clear }
    }

    class Channel<T>(private val key: String) {
        private val liveData = object : MutableLiveData<T>() {
            override fun removeObserver(observer: Observer<T>) {
                super.removeObserver(observer)
                if (config.autoClear && !hasObservers()) remove(key, this@Channel)
            }
        }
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
            attach(owner, Observer { value ->
                if (version > start) observer.onChanged(value)
            })
        }

        /** Also hands the last value posted before this call to the observer. */
        fun observeSticky(owner: LifecycleOwner, observer: Observer<T>) {
            attach(owner, observer)
        }

        private fun attach(owner: LifecycleOwner, observer: Observer<T>) {
            if (!config.alwaysActive) return liveData.observe(owner, observer)
            liveData.observeForever(observer)
            owner.lifecycle.addObserver(object : GenericLifecycleObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) liveData.removeObserver(observer)
                }
            })
        }
    }
}
