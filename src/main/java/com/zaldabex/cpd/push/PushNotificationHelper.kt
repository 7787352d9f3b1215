package com.zaldabex.cpd.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.zaldabex.cpd.App
import com.zaldabex.cpd.R
import com.zaldabex.cpd.helper.PrefsStore

internal object PushNotificationHelper {

    fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.default_channel_name)
            val description = context.getString(R.string.default_channel_desc)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // This channel id must match the one PushDispatcher passes to
            // NotificationCompat.Builder. On API 26+ a notification posted to a channel that was
            // never created is not shown.
            val channel = NotificationChannel("default_channel", name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }


    /**
     * Only the stored preference changes here. The server learns the new value when the next
     * register call sends isAlertEnabled.
     */
    fun setAlertEnabled(value: Boolean) {
        val context = App.instance
        val key = context.getString(R.string.preference_key_alert)
        PrefsStore.setBoolean(key, value)
    }

    val isAlertEnabled: Boolean
        get() {
            val context = App.instance
            val key = context.getString(R.string.preference_key_alert)
            // Alerts count as enabled until the user has explicitly turned them off.
            return PrefsStore.getBoolean(key, true)
        }
}
