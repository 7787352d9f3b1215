/*
 * Robolectric tests for push registration and incoming messages. The test class is its own
 * LifecycleOwner, so LiveEventBus observers stay active while it is RESUMED. Each test starts the
 * server through Backend and stores a login token in AuthManager before starting every channel.
 * Registration is checked through the server's POST count and stored record, and a message is fed
 * through the Getui client and checked as a bus event and a posted notification.
 */
package com.zaldabex.cpd.cloud

import android.app.Notification
import android.app.NotificationManager
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.Observer
import android.content.Context
import com.jeremyliao.liveeventbus.LiveEventBus
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.api.platformTypes
import com.zaldabex.cpd.config.Backend
import com.zaldabex.cpd.helper.NotificationEvent
import com.zaldabex.cpd.push.PushDispatcher
import com.zaldabex.cpd.push.PushManager
import com.zaldabex.cpd.push.PushNotificationHelper
import com.zaldabex.cpd.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer
import com.igexin.sdk.PushManager as GetuiClient

/** Push registration reaches the server; a message shows and badges. */
@RunWith(RobolectricTestRunner::class)
class PushTest : LifecycleOwner {

    /**
     * Marked RESUMED in setUp so observers bound to this owner receive events; DESTROYED in
     * tearDown removes them.
     */
    private val lifecycle = LifecycleRegistry(this)
    override fun getLifecycle(): Lifecycle = lifecycle

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer
    private lateinit var token: String
    /**
     * Counts every registration POST the server saw, across all channels.
     */
    private val registrations get() = server.requests.count { it == "POST /v1/app/registernotification" }

    @Before
    fun setUp() {
        lifecycle.markState(Lifecycle.State.RESUMED)
        server = Backend.start()
        token = Backend.loginToken()
        AuthManager.setToken(token)
    }

    @After
    fun tearDown() {
        lifecycle.markState(Lifecycle.State.DESTROYED)
        server.stop()
    }

    @Test
    fun registrationReachesServerWithAlertSetting() {
        // Alerts are turned off before starting, so each registration should carry isEnabled
        // false.
        PushNotificationHelper.setAlertEnabled(false)
        PushManager.startAll(app)

        // This device (no vendor) supports only the channels with their own connection.
        waitFor { registrations == 2 }
        assertNotNull(PushManager.getChannelRegisterId("LeanCloudPush"))
        assertNull(PushManager.getChannelRegisterId("XiaomiPush"))
        // The server keeps one record per app instance id. The channel is found by reverse lookup
        // in platformTypes, so whichever channel registered last is the one checked.
        val registration = server.registrations[AuthManager.appInstanceId]!!
        val channel = platformTypes.entries.first { it.value == registration.pushPlatformType }.key
        assertEquals(PushManager.getChannelRegisterId(channel), registration.registerId)
        assertEquals(token, registration.token)
        assertFalse(registration.isEnabled)

        // An unknown channel name yields a job that completes without another POST, so the count
        // stays at 2.
        val unknown = PushDispatcher.onRegistered("UnknownPush", "some-id")
        waitFor { unknown.isCompleted }
        assertEquals(2, registrations)
    }

    @Test
    fun messageShowsNotificationAndUpdatesBadge() {
        val badges = mutableListOf<NotificationEvent>()
        // Each badge event is recorded; the !! fails the test if a null event arrives.
        LiveEventBus.get("NOTIFICATION_EVENT", NotificationEvent::class.java).observe(this, Observer { badges.add(it!!) })
        PushNotificationHelper.createNotificationChannel(app)
        PushManager.startAll(app)

        GetuiClient.deliver("""{"title":"Door","content":"Door 3 opened","action_url":"cpd://alert",
            "badge_notification_id":"alert","count":4}""")
        // The payload supplies the title, the text, the tap uri and a badge of 4 for the id alert.
        waitFor { badges.isNotEmpty() }

        assertEquals(listOf(NotificationEvent("alert", 4)), badges)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also fails unless exactly one notification was posted.
        val notification = shadowOf(manager).allNotifications.single()
        // createNotificationChannel ran earlier in the test, so the notification is attached to
        // default_channel.
        assertEquals("default_channel", notification.channelId)
        assertEquals("Door", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Door 3 opened", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("cpd://alert", shadowOf(notification.contentIntent).savedIntent.dataString)
    }
}
