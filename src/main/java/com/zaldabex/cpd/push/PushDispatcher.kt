/*
 * Turns push channel callbacks into logging, server registration and local notifications.
 * onRegistered stores a channel's new register id in preferences, then, for channels known to
 * platformTypes, has PushManager upload it with the previously stored id. onPushMessage parses a
 * JSON payload into PushInfo, shows a notification on the default channel and may post a badge
 * count event. onStart and onPushFailed only write to the file log when it is enabled.
 */
package com.zaldabex.cpd.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.zaldabex.cpd.App
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.R
import com.zaldabex.cpd.api.platformTypes
import com.zaldabex.cpd.helper.EventPoster
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.PrefsStore
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object PushDispatcher {

    fun onStart(channelName: String) {
        if (FileLogger.isEnabled()) {
            FileLogger.info("dvtpush", "on start push: $channelName")
        }
    }

    /**
     * Runs on GlobalScope, so the caller returns at once; any exception inside is only written to
     * the file log, when enabled, and is not rethrown.
     */
    fun onRegistered(channelName: String, registerId: String) = GlobalScope.launch(CoroutineExceptionHandler { _, exception ->
        if (FileLogger.isEnabled()) {
            FileLogger.error("dvtpush", "error on register: ${Log.getStackTraceString(exception)}")
        }
    }) {
        val brand = AuthManager.deviceBrand
        val instanceId = AuthManager.appInstanceId
        // Must be read before the write below, which stores the new id under the same key and
        // would otherwise hide the old one.
        val oldRegisterId = PushManager.getChannelRegisterId(channelName)

        if (registerId != null) {
            PrefsStore.setString(PushManager.preferenceKeyFor(channelName), registerId)
        }

        val pushType = platformTypes[channelName]

        if (FileLogger.isEnabled()) {
            FileLogger.info("dvtpush", "on register, token: ***, channelName: $channelName, pushType: $pushType, instanceId: $instanceId" +
                    ",registerId: $registerId, oldRegisterId: $oldRegisterId, brand: $brand")
        }

        // Unknown channels still keep their id locally but are never sent to the server.
        if (!platformTypes.containsKey(channelName)) {
            if (FileLogger.isEnabled()) {
                FileLogger.warn("dvtpush", "unknown channel: $channelName")
            }
            return@launch
        }

        PushManager.updateRegisterIdToRemote(channelName, oldRegisterId)
    }

    fun onPushFailed(channelName: String, message: String? = null) {
        if (FileLogger.isEnabled()) {
            FileLogger.info("dvtpush", "on push failed: $channelName, message: $message")
        }
    }

    fun onPushMessage(channelName: String, payload: String) {
        if (FileLogger.isEnabled()) {
            FileLogger.info("dvtpush", "on push message: $channelName, payload: $payload")
        }

        // An empty payload makes Gson return null, and then nothing is shown.
        val info: PushInfo? = Gson().fromJson(payload, PushInfo::class.java)

        if (info == null) {
            return
        }


        val context = App.instance
        // The channel id matches the one PushNotificationHelper.createNotificationChannel
        // registers on API 26 and later.
        val builder = NotificationCompat.Builder(context, "default_channel")
                .setContentTitle(info.title)
                .setContentText(info.content)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.status_noticelogo)
        if (info.actionUrl != null) {
            val intent = Intent()
            intent.data = Uri.parse(info.actionUrl)
            intent.putExtra("from_notification", true)
            // Request code 0 is shared, so messages with the same URI reuse one PendingIntent
            // whose extras FLAG_UPDATE_CURRENT refreshes.
            builder.setContentIntent(PendingIntent.getActivity(App.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        }
        val notificationService = App.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // PushInfo does not override hashCode, so the id comes from object identity and a new
        // message normally adds a notification instead of replacing one.
        notificationService.notify(info.hashCode(), builder.build())

        val badgeNotificationId = info.badgeNotificationId
        if (badgeNotificationId != null) {
            EventPoster.postNotification(badgeNotificationId, info.count)
        }
    }

}
