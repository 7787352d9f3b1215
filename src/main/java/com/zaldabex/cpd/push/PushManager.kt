/*
 * Owns the set of push channels, starts them, and uploads each channel's stored register id to the
 * notification server. Register ids live in PrefsStore under a key derived from the channel name;
 * PushDispatcher writes them and this object reads them back for upload. The Huawei channel is
 * kept out of the list and started separately with an Activity, so startAll and
 * updateAllChannelRegisterId never touch it.
 */
package com.zaldabex.cpd.push

import android.app.Activity
import android.content.Context
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.api.NotificationApiClient
import com.zaldabex.cpd.api.platformTypes
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.PrefsStore
import com.zaldabex.cpd.push.getui.GetuiPushChannel
import com.zaldabex.cpd.push.huawei.HuaweiPushChannel
import com.zaldabex.cpd.push.leancloud.LeanCloudPushChannel
import com.zaldabex.cpd.push.oppo.OppoPushChannel
import com.zaldabex.cpd.push.vivo.VivoPushChannel
import com.zaldabex.cpd.push.xiaomi.XiaomiPushChannel

object PushManager {

    /**
     * List order is the start order in startAll and the upload order in
     * updateAllChannelRegisterId.
     */
    private val channels = listOf(
            XiaomiPushChannel(),
            LeanCloudPushChannel(),
            VivoPushChannel(),
            OppoPushChannel(),
            GetuiPushChannel()
    )

    fun startAll(context: Context) {
        for (c in channels) {
            if (!c.isSupported(context)) {
                if (FileLogger.isEnabled()) {
                    FileLogger.warn("dvtpush", "NOT support push: ${c.channelName}")
                }
                continue
            }
            if (FileLogger.isEnabled()) {
                FileLogger.info("dvtpush", "start push: ${c.channelName}")
            }

            c.start(context)
        }
    }

    /**
     * Starts only on EMUI devices; other devices get a warning in the file log.
     */
    fun startHuaweiPush(activity: Activity) {
        if (!HuaweiPushChannel.isEmui) {
            if (FileLogger.isEnabled()) {
                FileLogger.warn("dvtpush", "NOT support push: HuaweiPush")
            }
            return
        }
        if (FileLogger.isEnabled()) {
            FileLogger.info("dvtpush", "start push: HuaweiPush")
        }
        HuaweiPushChannel().start(activity)

    }

    /**
     * Uploads run one after another, each sent with no old id; channels with nothing stored are
     * skipped inside updateRegisterIdToRemote.
     */
    suspend fun updateAllChannelRegisterId() {
        val names = channels.map { t -> t.channelName }
        for (channelName in names) {
            updateRegisterIdToRemote(channelName, null)
        }
    }

    /**
     * Returns without any request when there is no auth token or no stored id for the channel. The
     * channel must be a key of platformTypes; onRegistered checks this before calling.
     */
    suspend fun updateRegisterIdToRemote(channelName: String, oldRegisterId: String?) {
        val token = AuthManager.token
        if (token == null) {
            if (FileLogger.isEnabled()) {
                FileLogger.warn("dvtpush", "updateRegisterIdToRemote but token invalid, $channelName")
            }
            return
        }

        if (FileLogger.isEnabled()) {
            FileLogger.info("dvtpush", "updating Register id to remote, $channelName, token: ***")
        }

        var pushType: Int? = null
        var instanceId: String? = null
        var brand: String? = null


        val registerId = getChannelRegisterId(channelName) ?: // no registerId found
                return

        brand = AuthManager.deviceBrand
        instanceId = AuthManager.appInstanceId
        pushType = platformTypes[channelName]!!
        // await suspends until the request finishes; the alert flag defaults to true when never
        // set.
        val result = NotificationApiClient.registerNotification(token, registerId, oldRegisterId, pushType!!, instanceId, AuthManager.appKey, 1, brand, PushNotificationHelper.isAlertEnabled).await()
        if (FileLogger.isEnabled()) {
            FileLogger.warn("dvtpush", "register result is ${result?.result}, channelName: $channelName")
        }
    }

    fun getChannelRegisterId(channelName: String) : String ? {
        return PrefsStore.getString(preferenceKeyFor(channelName), null)
    }

    /**
     * For example, channel "abc" is stored under "pre_abc".
     */
    fun preferenceKeyFor(channelName: String): String {
        return "pre_$channelName"
    }
}
