/*
 * Exercises VideoStreamingActivity against the local backend and the camera SDK. It covers loading
 * a stream after a token error, snapshots and recordings stored through MediaStore, the joystick
 * and talk controls, and cancelling work on destroy. setUp starts a BackendServer and stores a
 * valid login token for every test. openMonitor builds the activity from the intent the page
 * command uses and supplies its texture. Tests then poll with waitFor until surfaceReady or the
 * expected views appear.
 */
package com.zaldabex.cpd.video

import android.Manifest
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import com.videogo.openapi.EZConstants
import com.videogo.openapi.EZOpenSDK
import com.zaldabex.cpd.App
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.R
import com.zaldabex.cpd.config.Backend
import com.zaldabex.cpd.streaming.VideoStreamingActivity
import com.zaldabex.cpd.waitFor
import kotlinx.coroutines.isActive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer
import java.io.File
import java.time.Duration

/** The video monitor against the backend and camera cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
class VideoStreamingTest {
    /**
     * Started before and stopped after every test. Its requests list is how token fetches are
     * counted.
     */
    private lateinit var server: BackendServer

    companion object {
        /**
         * The app targets API 28, where MediaStore rows carry the file path (_data); Robolectric's
         * fake MediaProvider refuses _data as scoped storage does, so the resolver records rows instead.
         */
        @BeforeClass
        @JvmStatic
        fun legacyMediaStore() {
            // Robolectric reads this property when it sets up content providers. So it is set
            // before the first test and cleared afterwards, leaving other classes the default
            // provider.
            System.setProperty("robolectric.installFakeMediaProvider", "false")
        }

        @AfterClass
        @JvmStatic
        fun restoreMediaStore() {
            System.clearProperty("robolectric.installFakeMediaProvider")
        }
    }

    @Before
    fun setUp() {
        server = Backend.start()
        // The first test replaces this token with a bad one before opening the monitor.
        AuthManager.setToken(Backend.loginToken())
    }

    @After
    fun tearDown() {
        server.stop()
    }


    /** Opens the monitor as the page command does and hands it its texture, as the system would. */
    private fun openMonitor(): VideoStreamingActivity {
        // The device serial in the stream address, D12345678, is the key the joystick moves are
        // looked up under.
        val intent = VideoStreamingActivity.createIntent(App.instance, "ezopen://open/D12345678/1.live", "1001")
        val activity = Robolectric.buildActivity(VideoStreamingActivity::class.java, intent).setup().get()
        val texture = SurfaceTexture(0)
        activity.findViewById<TextureView>(R.id.streamingTextureView).setSurfaceTexture(texture)
        // The listener is called directly with the new texture and a 1280×720 size.
        activity.onSurfaceTextureAvailable(texture, 1280, 720)
        return activity
    }

    /**
     * Matched by prefix, so a query string on the request still counts.
     */
    private fun monitorTokenRequests() = server.requests.count { it.startsWith("GET /v1/app/getvideomonitortoken") }

    @Test
    fun streamStartsPausesAndRetriesAfterTokenError() {
        AuthManager.setToken("not-a-token")
        val activity = openMonitor()
        waitFor { activity.view(R.id.errorLayout).visibility == View.VISIBLE }
        // With the token rejected, the stream never becomes ready, and exactly one token request
        // was made.
        assertFalse(activity.surfaceReady)
        assertEquals(1, monitorTokenRequests())

        AuthManager.setToken(Backend.loginToken())
        // Retry fetches a token again, now a valid one. The error and progress views must be
        // hidden once the surface is ready.
        activity.view(R.id.streamRetryButton).performClick()
        waitFor { activity.surfaceReady }
        assertEquals(2, monitorTokenRequests())
        assertEquals(View.GONE, activity.view(R.id.errorLayout).visibility)
        assertEquals(View.GONE, activity.view(R.id.progressBar).visibility)

        // Pause shows the play button and hides the control row. Play reverses both.
        activity.view(R.id.pauseButton).performClick()
        waitFor { activity.view(R.id.playButton).visibility == View.VISIBLE && activity.view(R.id.buttonsLayout).visibility != View.VISIBLE }
        activity.view(R.id.playButton).performClick()
        waitFor { activity.view(R.id.playButton).visibility != View.VISIBLE && activity.view(R.id.buttonsLayout).visibility == View.VISIBLE }
    }

    @Test
    fun screenshotAndRecordingGoIntoMediaStore() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = openMonitor()
        waitFor { activity.surfaceReady }
        // With the fake MediaProvider off, the shadow resolver records each insert. This list
        // grows as inserts happen.
        val inserts = shadowOf(activity.contentResolver).insertStatements

        activity.view(R.id.screenButton).performClick()
        waitFor { inserts.size == 1 }
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts[0].uri)
        // The DATA column holds the file's path, as the API 28 MediaStore layout allows.
        val picture = File(inserts[0].contentValues.getAsString(MediaStore.MediaColumns.DATA))
        assertTrue(picture.length() > 0)
        assertEquals("image/jpeg", inserts[0].contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))

        val recordButton = activity.view(R.id.recordButton)
        recordButton.performClick()
        waitFor { activity.view(R.id.recordingHint).visibility == View.VISIBLE }
        assertTrue(activity.recordFile!!.length() > 0)
        // 3.5 s of main-looper time pass while recording. The stored duration must then read 3000
        // ms, and the video file must be larger than the picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        recordButton.performClick()
        // Stopping inserts the second row and clears recordFile.
        waitFor { inserts.size == 2 && activity.recordFile == null }
        val video = inserts[1].contentValues
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts[1].uri)
        assertEquals("video/mp4", video.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(3000L, video.getAsLong(MediaStore.Video.Media.DURATION))
        assertTrue(File(video.getAsString(MediaStore.MediaColumns.DATA)).length() > picture.length())
        assertEquals(View.GONE, activity.view(R.id.recordingHint).visibility)
    }

    @Test
    fun joystickMovesTheCameraAndTalkAsksForTheMicrophone() {
        val activity = openMonitor()
        waitFor { activity.surfaceReady }
        activity.view(R.id.moveButton).performClick()
        waitFor { activity.view(R.id.stickView).visibility == View.VISIBLE }
        // A 200×200 layout puts the stick's centre at (100, 100).
        val stick = activity.view(R.id.stickView).apply { layout(0, 0, 200, 200) }
        val moves = EZOpenSDK.getInstance().ptzMoves
        touch(stick, MotionEvent.ACTION_DOWN, 100f, 100f)
        // From the centre to (110, 0) is 10 right and 100 up, so the move must read as up.
        touch(stick, MotionEvent.ACTION_MOVE, 110f, 0f)
        waitFor { moves["D12345678"] == EZConstants.EZPTZCommand.EZPTZCommandUp }
        touch(stick, MotionEvent.ACTION_UP, 110f, 0f)
        // Lifting the finger must stop the move, leaving the map empty.
        waitFor { moves.isEmpty() }
        // Straight down, then the gesture is taken away.
        touch(stick, MotionEvent.ACTION_DOWN, 100f, 100f)
        // (100, 200) is 100 straight down from the centre.
        touch(stick, MotionEvent.ACTION_MOVE, 100f, 200f)
        waitFor { moves["D12345678"] == EZConstants.EZPTZCommand.EZPTZCommandDown }
        touch(stick, MotionEvent.ACTION_CANCEL, 100f, 200f)
        waitFor { moves.isEmpty() }

        activity.view(R.id.talkButton).performClick()
        // The talk button asks for the microphone with request code 402, and the grant below
        // answers with the same code.
        waitFor { shadowOf(activity).lastRequestedPermission?.requestCode == 402 }
        shadowOf(App.instance).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(402, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        waitFor { activity.view(R.id.talkingView).visibility == View.VISIBLE }
        val talk = activity.view(R.id.talkingButton)
        touch(talk, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(talk, MotionEvent.ACTION_CANCEL, 1f, 1f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A touch taken away by CANCEL must leave the talk button unselected a second later.
        assertFalse(talk.isSelected)
    }

    @Test
    fun leavingCancelsTheScreensWork() {
        val intent = VideoStreamingActivity.createIntent(App.instance, "ezopen://open/D12345678/1.live", "1001")
        val controller = Robolectric.buildActivity(VideoStreamingActivity::class.java, intent).setup()
        controller.destroy()
        // The activity is a coroutine scope, and destroying the activity must cancel that scope.
        assertFalse(controller.get().isActive)
    }

    private fun VideoStreamingActivity.view(id: Int): View = findViewById(id)

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both now, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }
}
