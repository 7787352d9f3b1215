/*
 * Plays a live camera stream from the video SDK on a TextureView and layers controls over it:
 * pause, voice talk, screenshot, local recording, mute and a joystick for pan-tilt moves. Once the
 * surface is available, setupPlayer fetches a monitor token for the position id, initialises the
 * SDK with it, hides buttons the device cannot use, then starts a player for the url. Each user
 * command goes through runOnRunning, which drops it unless the player is ready and runs it on IO,
 * switching to Main for view changes. The activity's MainScope is cancelled in onDestroy.
 */
package com.zaldabex.cpd.streaming

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.TextureView
import android.view.View
import com.zaldabex.cpd.App
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.BaseActivity
import com.zaldabex.cpd.api.AppApiClient
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.entity.MonitorToken
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.IOUtils
import com.zaldabex.cpd.helper.ToastUtil
import com.zaldabex.cpd.mediastore.MediaStoreHelper
import com.zaldabex.cpd.widget.JoystickView
import com.zaldabex.cpd.widget.TalkingView
import com.zaldabex.cpd.widget.toDirectionName
import com.zaldabex.cpd.widget.toPtzCommand
import com.videogo.exception.BaseException
import com.videogo.openapi.EZConstants
import com.videogo.openapi.EZOpenSDK
import com.videogo.openapi.EZOpenSDKListener
import com.videogo.openapi.EZPlayer
import com.videogo.openapi.bean.EZDeviceInfo
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_video_streaming.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoStreamingActivity : BaseActivity(), TextureView.SurfaceTextureListener,
    View.OnClickListener, EZOpenSDKListener.EZStreamDownloadCallback, CoroutineScope by MainScope() {
    companion object {
        /**
         * Both extras are required: onCreate finishes the activity at once when either one is null
         * or empty.
         */
        fun createIntent(context: Context, url: String, positionId: String): Intent {
            return Intent(context, VideoStreamingActivity::class.java).also {
                it.putExtra("url", url)
                it.putExtra("position_id", positionId)
            }
        }
    }

    /**
     * Half of the isReady check together with videoPlayer; showError and onSurfaceTextureDestroyed
     * set it back to false, which makes runOnRunning and the joystick drop commands.
     */
    var surfaceReady: Boolean = false
    /**
     * Non-null while a local recording runs; record() uses it to decide between starting and
     * stopping.
     */
    var recordFile: File? = null
    /**
     * Created in setupPlayer from the url; while it is null isReady is false and every command is
     * ignored.
     */
    private var videoPlayer: EZPlayer? = null
    /**
     * Separate player for voice talk, created on first use by startTalk and released and nulled
     * when the surface is destroyed.
     */
    private var talkingPlayer: EZPlayer? = null
    // true while the stream is paused
    private var paused: Boolean = false
    private var url: String? = null
    private var positionId: String? = null
    /**
     * deviceId and channelNum are filled from the monitor token in setupPlayer and are used by
     * startTalk and runPtzCommand, so they only hold real values after the token has loaded.
     */
    private var deviceId: String? = null
    private var channelNum: Int = 0

    /**
     * Given to both players through setHandler.
     */
    private val handler = VideoStreamingHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_streaming)

        if (intent == null) {
            finish()
            return
        }

        url = intent.getStringExtra("url")
        positionId = intent.getStringExtra("position_id")

        if (FileLogger.isEnabled()) {
            FileLogger.info(
                "VideoStreamingActivity",
                "opening streaming url: $url, position id: $positionId"
            )
        }

        if (url.isNullOrEmpty() || positionId.isNullOrEmpty()) {
            if (FileLogger.isEnabled()) {
                FileLogger.warn(
                    "VideoStreamingActivity",
                    "invalid params, url: $url, position id: $positionId"
                )
            }
            finish()
            return
        }

        // SDK logging follows the app's file-logger switch.
        EZOpenSDK.showSDKLog(FileLogger.isEnabled())

        streamingTextureView.surfaceTextureListener = this
        backButton.setOnClickListener(this)
        playButton.setOnClickListener(this)
        streamRetryButton.setOnClickListener {
            // The button stays disabled until showError enables it again, so repeated taps cannot
            // start several setupPlayer runs while one is in flight; if the view has no surface
            // texture yet, nothing starts and the button stays disabled.
            streamRetryButton.isEnabled = false
            streamingTextureView.surfaceTexture?.let {
                setupPlayer(it, streamingTextureView.width, streamingTextureView.height)
            }
        }

        buttonsLayout.setCallback(object : MonitorButtonsLayout.ButtonListener {
            override fun onPauseClicked() {
                togglePause()
            }

            override fun onTalkClicked() {
                startTalk()
            }

            override fun onScreenClicked() {
                screenshot()
            }

            override fun onRecordClicked() {
                record()
            }

            override fun onMoveClicked() {
                moveStart()
            }

            override fun onMuteClicked() {
                toggleMute()
            }
        })

        movingCloseButton.setOnClickListener {
            hideControls()
        }

        stickView.callback = object : JoystickView.Callback {
            // job is the last PTZ job launched; direction is the direction currently being driven,
            // with 0 meaning the stick is idle.
            private var job: Job? = null
            private var direction: Int = 0

            override fun onDirection(newDirection: Int) {
                if (FileLogger.isEnabled()) {
                    FileLogger.info(
                        "VideoStreamingActivity",
                        "stickView on moving, new direction: ${toDirectionName(newDirection)}, old direction: ${toDirectionName(
                            direction
                        )}"
                    )
                }

                // Only a change of direction sends anything: going from direction 2 to 4 queues
                // one job that stops 2 and then starts 4, while a repeated 2 sends nothing. When
                // the player is not ready the new direction is not recorded either.
                if (direction != newDirection && isReady()) {
                    val oldDirection = direction
                    direction = newDirection

                    launchJob {
                        sendPtzStop(oldDirection)
                        runPtzCommand(toPtzCommand(newDirection), start = true)
                    }
                }
            }

            override fun onLeave() {
                if (FileLogger.isEnabled()) {
                    FileLogger.info(
                        "VideoStreamingActivity",
                        "stickView onMovingNotTriggered, moving direction ${toDirectionName(
                            direction
                        )}"
                    )
                }
                // Leaving the stick area is handled the same way as releasing it.
                stopMoving()
            }

            override fun onRelease() {
                if (FileLogger.isEnabled()) {
                    FileLogger.info(
                        "VideoStreamingActivity",
                        "stickView onActionUp, moving direction ${toDirectionName(
                            direction
                        )}"
                    )
                }
                stopMoving()
            }

            private fun stopMoving() {
                // Nothing is sent when the stick is already idle, so a leave followed by a release
                // produces a single stop.
                if (direction > 0 && isReady()) {
                    val oldDirection = direction
                    direction = 0

                    launchJob {
                        sendPtzStop(oldDirection)
                    }
                }
            }

            private fun sendPtzStop(oldDirection: Int) {
                // Direction 0 has no command to stop, so the first move after idle only sends a
                // start.
                if (oldDirection > 0) {
                    runPtzCommand(
                        toPtzCommand(oldDirection),
                        start = false
                    )
                }
            }

            // Cancelling the previous job means a job that has not sent its command yet never
            // does. A PTZ call that is already running still completes, because runPtzCommand has
            // no suspension point, and every later job waits for it, even when cancelled itself,
            // so a stop never overtakes its start. Jobs run on IO, and JoystickErrorHandler shows
            // a toast only for BaseException.
            private fun launchJob(block: suspend () -> Unit) {
                val previous = job
                job?.cancel()
                job = this@VideoStreamingActivity.launch(
                    Dispatchers.IO + JoystickErrorHandler(this@VideoStreamingActivity)
                ) {
                    withContext(NonCancellable) { previous?.join() }
                    ensureActive()
                    block()
                }
            }
        }

        talkingView.callback = object : TalkingView.TalkingCallback {
            // Closing the talk panel stops voice talk and then reapplies the muted flag, because
            // startTalk closed the video player's sound.
            override fun onCloseClick() {
                talkingHint.setVisible(false, true)
                talkingView.setVisible(false, true)
                buttonsLayout.setMiniMode(false)
                val stopped = talkingPlayer?.stopVoiceTalk()
                if (FileLogger.isEnabled()) {
                    FileLogger.warn(
                        "VideoStreamingActivity",
                        "stop voice talk, stopped: $stopped, apply muted: $muted"
                    )
                }
                applyMuted()
            }

            override fun onTalkingChanged(triggering: Boolean) {
                runOnRunning {
                    if (FileLogger.isEnabled()) {
                        FileLogger.warn(
                            "VideoStreamingActivity",
                            "talkingView onTriggerTalking: $triggering， videoPlayer: $talkingPlayer"
                        )
                    }
                    // Runs on IO inside runOnRunning; the hint view is then toggled on Main.
                    talkingPlayer?.setVoiceTalkStatus(triggering)

                    withContext(Dispatchers.Main) {
                        talkingHint2.setVisible(triggering, true)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes the joystick, then the talk panel through the view's own close path,
        // and only then leaves the activity.
        when {
            stickView.visibility == View.VISIBLE -> hideControls()
            talkingView.visibility == View.VISIBLE -> {
                talkingView.notifyClose()
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * Undoes moveStart: hides the joystick and its close button and returns the buttons to full
     * mode.
     */
    private fun hideControls() {
        stickView.setVisible(false, true)
        buttonsLayout.setMiniMode(false)
        movingCloseButton.setVisible(false, true)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // togglePause makes playButton visible when it pauses, so tapping it resumes the
            // stream.
            R.id.backButton -> finish()
            R.id.playButton -> togglePause()
        }
    }

    /**
     * paused flips only after the player call and the view update, both inside the IO
     * coroutine.
     */
    private fun togglePause() {
        runOnRunning { player ->
            if (!paused) {
                player.stopRealPlay()
                withContext(Dispatchers.Main) {
                    playButton.setVisible(true, true)
                    buttonsLayout.setVisible(false, true)
                }
                paused = true
            } else {
                player.startRealPlay()
                withContext(Dispatchers.Main) {
                    playButton.setVisible(false, true)
                    buttonsLayout.setVisible(true, true)
                }
                paused = false
            }
        }
    }

    /**
     * The permission check and the view updates run on Main inside the runOnRunning coroutine.
     * With RECORD_AUDIO granted it shows the talk panel, silences the video player and starts talk
     * on the talk player; otherwise it asks for the permission with code 402, and
     * onRequestPermissionsResult calls startTalk again after a grant.
     */
    private fun startTalk() {
        runOnRunning {
            withContext(Dispatchers.Main) {
                if (ContextCompat.checkSelfPermission(
                        this@VideoStreamingActivity,
                        android.Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    talkingHint.setVisible(true, true)
                    talkingView.setVisible(true, true)
                    buttonsLayout.setMiniMode(true)
                    videoPlayer?.closeSound()
                    // The talk player is reused across talk sessions until
                    // onSurfaceTextureDestroyed releases it.
                    if (talkingPlayer == null) {
                        talkingPlayer =
                            EZOpenSDK.getInstance().createPlayer(deviceId, channelNum)?.also {
                                it.setHandler(handler)
                            }
                    }
                    val started = talkingPlayer?.startVoiceTalk()
                    if (FileLogger.isEnabled()) {
                        FileLogger.info(
                            "VideoStreamingActivity",
                            "start voice startTalk, $started, serial id: $deviceId, num: $channelNum"
                        )
                    }
                } else {
                    ActivityCompat.requestPermissions(
                        this@VideoStreamingActivity,
                        arrayOf(android.Manifest.permission.RECORD_AUDIO),
                        402
                    )
                }
            }
        }
    }

    /**
     * Runs on IO. The picture file is named after the current time in milliseconds; a
     * capturePicture result of 0 counts as success, after which the image is added to the media
     * store and its path shown. Without WRITE_EXTERNAL_STORAGE it requests code 400, which reruns
     * screenshot after a grant.
     */
    private fun screenshot() {
        runOnRunning { player ->
            if (ContextCompat.checkSelfPermission(
                    this@VideoStreamingActivity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val file = IOUtils.getStorageFile(
                    this@VideoStreamingActivity,
                    System.currentTimeMillis().toString() + ".jpg"
                )
                val path: String = file.path
                if (FileLogger.isEnabled()) {
                    FileLogger.info("VideoStreamingActivity", "Saving screenshot to $path")
                }
                if (player.capturePicture(path) == 0) {
                    MediaStoreHelper.insertImage(this@VideoStreamingActivity, file, null)
                    ToastUtil.showText(
                        this@VideoStreamingActivity,
                        getString(R.string.monitor_screen_saved, path)
                    )
                } else {
                    ToastUtil.postResource(
                        this@VideoStreamingActivity,
                        R.string.monitor_screen_failed, 0
                    )
                }
            } else {
                ActivityCompat.requestPermissions(
                    this@VideoStreamingActivity,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    400
                )
            }
        }
    }

    /**
     * Toggles local recording: with no recordFile it starts recording to a new timestamped .mp4
     * and marks the button and hint as recording; otherwise it stops on Main. Needs
     * WRITE_EXTERNAL_STORAGE, requested with code 401, which reruns record after a grant.
     */
    private fun record() {
        runOnRunning { player ->
            if (ContextCompat.checkSelfPermission(
                    this@VideoStreamingActivity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // The file object is built on every call, but only the start path uses it.
                val videoFile = IOUtils.getStorageFile(
                    this@VideoStreamingActivity,
                    System.currentTimeMillis().toString() + ".mp4"
                )

                // A non-null recordFile means a recording is in progress. It is cleared in onSuccess
                // once the SDK reports the saved file, or at once when stopping fails.
                if (recordFile == null) {
                    if (!player.startLocalRecordWithFile(videoFile.path)) {
                        ToastUtil.postResource(
                            this@VideoStreamingActivity,
                            R.string.monitor_record_failed, 0
                        )
                    } else {
                        // Set only after the SDK accepted the start, so a failed start leaves
                        // record() ready to try starting again.
                        recordFile = videoFile
                        if (FileLogger.isEnabled()) {
                            FileLogger.info(
                                "VideoStreamingActivity",
                                "Saving record to ${videoFile.path}"
                            )
                        }

                        withContext(Dispatchers.Main) {
                            buttonsLayout.setRecordingState(R.id.recordButton, true)
                            recordingHint.start(this)
                        }
                    }
                } else {
                    // stop record
                    withContext(Dispatchers.Main) {
                        stopRecordInternal(player)
                    }
                }
            } else {
                ActivityCompat.requestPermissions(
                    this@VideoStreamingActivity,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    401
                )
            }
        }
    }

    /**
     * Touches views, so it must run on Main. Callers reach it through withContext(Main) or from
     * the TextureView callback. If stopLocalRecord fails, the partial file is deleted and
     * recordFile is cleared, as no onSuccess will come.
     */
    private fun stopRecordInternal(player: EZPlayer) {
        buttonsLayout.setRecordingState(R.id.recordButton, false)
        recordingHint.stop()
        if (!player.stopLocalRecord()) {
            recordFile?.delete() // Delete record file because the file is not valid
            recordFile = null
            ToastUtil.postResource(this, R.string.monitor_record_failed, 0)
        }
    }

    /**
     * Both checks matter: after the surface is destroyed videoPlayer still refers to a released
     * player, and while setupPlayer is loading, or when no player was created, videoPlayer is null
     * although the surface exists.
     */
    private fun isReady(): Boolean {
        return surfaceReady && videoPlayer != null
    }

    /**
     * Readiness is checked on the calling thread; the block then runs on IO with videoPlayer read
     * when the coroutine starts, and its exceptions go to CommandErrorHandler. Commands issued
     * while not ready are dropped without any message.
     */
    private fun runOnRunning(block: suspend (player: EZPlayer) -> Unit) {
        if (!isReady()) {
            return
        }

        launch(Dispatchers.IO + CommandErrorHandler(this@VideoStreamingActivity)) {
            block(videoPlayer!!)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A single denied result shows the matching toast from errorMessages and stops; otherwise
        // the request code picks the action to run again, and that action checks the permission
        // itself.
        if (grantResults.size == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (errorMessages.containsKey(requestCode)) {
                ToastUtil.postResource(
                    this, errorMessages[requestCode] ?: 0, 0
                )
            }
            return
        }

        when (requestCode) {
            401 -> record()
            402 -> startTalk()
            400 -> screenshot()
        }
    }

    /**
     * Maps the three permission request codes used in this class to their denial toasts.
     */
    private val errorMessages = mapOf(
        400 to R.string.toast_external_permission_failed,
        401 to R.string.toast_external_permission_failed,
        402 to R.string.toast_audio_failed
    )

    override fun applyDefaultOrientation() {
        // Forces landscape for this screen.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun isNavigationBarDark(): Boolean {
        return true
    }

    override fun onError(errorType: EZOpenSDKListener.EZStreamDownloadError?) {
    }

    /**
     * Called by the SDK once a local recording has been written, with the saved path. The video is
     * added to the media store with the duration taken from recordingHint, and recordFile is
     * cleared so the next record() starts a new recording.
     */
    override fun onSuccess(path: String?) {
        if (path == null) return

        MediaStoreHelper.insertVideo(
            this,
            File(path),
            null,
            recordingHint.lastDuration
        )

        ToastUtil.showText(this, getString(R.string.monitor_record_saved, path))

        if (FileLogger.isEnabled()) {
            FileLogger.info("VideoStreamingActivity", "Record is saved to $path")
        }

        recordFile = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the MainScope stops setupPlayer and any pending command or joystick
        // coroutines; a blocking SDK call already running on IO still finishes.
        cancel()
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // Hands the surface to the player on every frame update; does nothing while videoPlayer is
        // null.
        videoPlayer?.setSurfaceEx(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
    }

    /**
     * Any running recording is stopped before the players are released. After surfaceReady is set
     * to false, runOnRunning ignores all commands. The players are released; the talk player's
     * field is nulled so the next talk creates a new one. Returning true lets the view release the
     * SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
        videoPlayer?.let { player ->
            if (recordFile != null) {
                stopRecordInternal(player)
            }
        }

        videoPlayer?.stopRealPlay()
        videoPlayer?.release()
        talkingPlayer?.release()
        talkingPlayer = null
        surfaceReady = false
        return true
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        // Starts the whole load sequence; a null surface starts nothing.
        surface?.let {
            setupPlayer(it, width, height)
        }
    }

    /**
     * Called on Main from setupPlayer. Clearing surfaceReady makes runOnRunning drop commands, and
     * the enabled retry button can run setupPlayer again.
     */
    fun showError() {
        streamRetryButton.isEnabled = true
        surfaceReady = false
        progressBar.setVisible(false, true)
        errorLayout.setVisible(true, true)
    }

    /**
     * Runs on Main in the activity scope, suspending on the token request and the device-info
     * lookup. Failing to get a valid token or device info ends in showError without creating a
     * player. On success the SDK receives the token's app key and access token, unsupported move
     * and talk buttons are hidden, and a player for url starts on the surface. width and height
     * are only logged.
     */
    private fun setupPlayer(surface: SurfaceTexture, width: Int, height: Int): Job {
        return launch {
            // Any exception from the request becomes a null token and is handled like an invalid
            // one.
            val token: MonitorToken? = try {
                AppApiClient.getVideoMonitorToken(positionId!!, AuthManager.token).await()
            } catch (err: Exception) {
                null
            }

            if (token == null || !token.valid) {
                if (FileLogger.isEnabled()) {
                    FileLogger.info(
                        "VideoStreamingActivity",
                        "on error getting monitor token: $token"
                    )
                }
                showError()
                return@launch
            }

            if (FileLogger.isEnabled()) {
                FileLogger.info("VideoStreamingActivity", "on get monitor token: $token")
            }

            // The SDK is initialised and given the access token before the device-info lookup and
            // player creation below, both of which use the SDK instance.
            EZOpenSDK.initLib(App.instance, token.appKey)
            channelNum = token.cameraNum
            deviceId = token.serial
            EZOpenSDK.getInstance().setAccessToken(token.accessToken)

            // getCameraInfo returns null only after it has already shown the error as a toast.
            val deviceInfo: EZDeviceInfo = getCameraInfo() ?: let {
                showError()
                return@launch
            }

            val disabledButtons: MutableList<Int> = mutableListOf()
            if (!deviceInfo.isSupportPTZ) {
                if (FileLogger.isEnabled()) {
                    FileLogger.warn("VideoStreamingActivity", "not support ptz")
                }
                disabledButtons.add(R.id.moveButton)
            }

            deviceInfo.isSupportTalk.also {
                talkbackCapability = it
                if (FileLogger.isEnabled()) {
                    FileLogger.info("VideoStreamingActivity", "talk back capability: $it")
                }

                if (deviceInfo.isSupportTalk == EZConstants.EZTalkbackCapability.EZTalkbackNoSupport) {
                    if (FileLogger.isEnabled()) {
                        FileLogger.warn("VideoStreamingActivity", "not support talk back")
                    }
                    disabledButtons.add(R.id.talkButton)
                }
            }

            buttonsLayout.hideButtons(*disabledButtons.toIntArray())

            // If the SDK returns no player, videoPlayer becomes null and isReady stays false, so
            // every command is ignored.
            videoPlayer = EZOpenSDK.getInstance().createPlayerWithUrl(url)?.also {
                it.setSurfaceEx(surface)
                it.setHandler(handler)
                it.startRealPlay()
                it.setStreamDownloadCallback(this@VideoStreamingActivity)
            }

            progressBar.setVisible(true, true)
            if (FileLogger.isEnabled()) {
                FileLogger.info(
                    "VideoStreamingActivity",
                    "onSurfaceTextureAvailable ${width}x${height}"
                )
            }
        }
    }

    /**
     * Only shows the joystick when a player is ready; the stick callback then sends the PTZ
     * commands itself.
     */
    private fun moveStart() {
        runOnRunning {
            withContext(Dispatchers.Main) {
                stickView.setVisible(true, true)
                movingCloseButton.setVisible(true, true)
                buttonsLayout.setMiniMode(true)
            }
        }
    }

    /**
     * muted starts as true, so the first toggle opens the sound; talkbackCapability is filled from
     * the device info in setupPlayer.
     */
    private var muted = true
    private var talkbackCapability: EZConstants.EZTalkbackCapability =
        EZConstants.EZTalkbackCapability.EZTalkbackNoSupport

    /**
     * Runs the blocking SDK lookup on IO; on any exception it logs, shows the exception message as
     * a toast and returns null.
     */
    suspend fun getCameraInfo(): EZDeviceInfo? {
        try {
            return withContext(Dispatchers.IO) {
                EZOpenSDK.getInstance().getDeviceInfo(deviceId)
            }
        } catch (err: Exception) {
            if (FileLogger.isEnabled()) {
                FileLogger.warn("VideoStreamingActivity", "error on getting device info: $err")
            }
            ToastUtil.showText(this, err.message ?: "")
            return null
        }
    }

    /**
     * The flag flips on IO, then applyMuted launches a second command that applies it to the
     * player.
     */
    private fun toggleMute() {
        runOnRunning {
            muted = !muted
            applyMuted()
        }
    }

    /**
     * Applies the current muted value without flipping it, so onCloseClick can call it to restore
     * the sound state after talk.
     */
    private fun applyMuted() {
        runOnRunning {
            if (FileLogger.isEnabled()) {
                FileLogger.info("VideoStreamingActivity", "update muted: $muted")
            }
            if (muted) {
                it.closeSound()
            } else {
                it.openSound()
            }
            buttonsLayout.setMuteButton(muted)
        }
    }

    /**
     * Makes the blocking PTZ call on the caller's thread; the joystick calls it from IO jobs.
     * start picks the START or STOP action for the same command. The result is only logged, and an
     * exception thrown here reaches JoystickErrorHandler.
     */
    private fun runPtzCommand(command: EZConstants.EZPTZCommand, start: Boolean) {
        val result = EZOpenSDK.getInstance().controlPTZ(
            deviceId, channelNum, command,
            if (start) EZConstants.EZPTZAction.EZPTZActionSTART else EZConstants.EZPTZAction.EZPTZActionSTOP,
            1
        )

        if (FileLogger.isEnabled()) {
            FileLogger.info(
                "VideoStreamingActivity",
                "runPTZCommand $command start: $start ok: $result"
            )
        }
    }

    /**
     * Handles uncaught exceptions from runOnRunning coroutines: each one is logged when file
     * logging is on, and only a BaseException is shown to the user as a toast with its message.
     */
    class CommandErrorHandler(private val activity: VideoStreamingActivity) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            if (FileLogger.isEnabled()) {
                FileLogger.warn(
                    "VideoStreamingActivity",
                    "error on command $exception"
                )
            }
            if (exception is BaseException) {
                ToastUtil.showText(activity, exception.message)
            }
        }
    }

    /**
     * Used by the joystick jobs: only a BaseException is shown, as a toast; other exceptions are
     * dropped without logging.
     */
    class JoystickErrorHandler(private val activity: VideoStreamingActivity) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            if (exception is BaseException) {
                ToastUtil.showText(activity, exception.message)
            }
        }
    }
}
