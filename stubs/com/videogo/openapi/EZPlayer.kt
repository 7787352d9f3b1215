// Stand-in for the camera cloud SDK's player (com.videogo.openapi.EZPlayer): "plays" the stand-in
// camera's stream on the surface it is given and tells its handler whether playing started; pictures
// are JPEG frames of the live view; a local recording is a file of JPEG frames (Motion-JPEG), reported
// to the download callback once it is finished.
package com.videogo.openapi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import com.videogo.exception.BaseException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class EZPlayer internal constructor(private val sdk: EZOpenSDK, private val source: String) {
    private var surface: SurfaceTexture? = null
    private var handler: Handler? = null
    private var downloadCallback: EZOpenSDKListener.EZStreamDownloadCallback? = null
    @Volatile private var playing = false
    @Volatile private var soundOpen = false
    @Volatile private var talking = false
    @Volatile private var speaking = false
    private var recordPath: String? = null
    private var recordStream: OutputStream? = null

    fun setSurfaceEx(surface: SurfaceTexture?): Boolean {
        this.surface = surface
        return surface != null
    }

    fun setHandler(handler: Handler?) {
        this.handler = handler
    }

    fun setStreamDownloadCallback(callback: EZOpenSDKListener.EZStreamDownloadCallback?) {
        downloadCallback = callback
    }

    /** Sends MSG_PLAY_SUCCESS, or MSG_PLAY_FAIL with the BaseException, to the handler. */
    fun startRealPlay(): Boolean {
        // Fails only for a missing surface or token; the SDK's player also fails when the camera
        // cannot be reached.
        val failure = if (surface == null) BaseException("no surface to play on", 400001)
        else runCatching { sdk.checkToken() }.exceptionOrNull()
        playing = failure == null
        EZOpenSDK.log("play $source: $playing")
        handler?.obtainMessage(if (playing) EZConstants.MSG_PLAY_SUCCESS else EZConstants.MSG_PLAY_FAIL, failure)
            ?.sendToTarget()
        return playing
    }

    fun stopRealPlay(): Boolean {
        playing = false
        return true
    }

    fun openSound(): Boolean {
        soundOpen = true
        return playing
    }

    fun closeSound(): Boolean {
        soundOpen = false
        return true
    }

    fun startVoiceTalk(): Boolean {
        // Only flags: no microphone or speaker is used, unlike the SDK's talk, which carries
        // audio.
        talking = runCatching { sdk.checkToken() }.isSuccess
        return talking
    }

    /** true while the user speaks to the camera, false while the camera's side is heard. */
    fun setVoiceTalkStatus(speak: Boolean) {
        speaking = talking && speak
    }

    fun stopVoiceTalk(): Boolean {
        val wasTalking = talking
        talking = false
        speaking = false
        return wasTalking
    }

    /** 0 when the picture is written, -1 when nothing plays or the file can't be written. */
    fun capturePicture(path: String): Int {
        if (!playing) return -1
        return try {
            FileOutputStream(path).use { writeFrame(it) }
            0
        } catch (e: IOException) {
            -1
        }
    }

    fun startLocalRecordWithFile(path: String): Boolean {
        if (!playing || recordStream != null) return false
        return try {
            recordStream = FileOutputStream(path).also { writeFrame(it) }
            recordPath = path
            true
        } catch (e: IOException) {
            false
        }
    }

    fun stopLocalRecord(): Boolean {
        val stream = recordStream ?: return false
        val path = recordPath
        recordStream = null
        return try {
            // The file holds just the frame from the start and this one; the SDK records the
            // stream in between.
            stream.use { writeFrame(it) }
            Handler(Looper.getMainLooper()).post { downloadCallback?.onSuccess(path) }
            true
        } catch (e: IOException) {
            false
        }
    }

    fun release() {
        playing = false
        stopVoiceTalk()
        try {
            recordStream?.close()
        } catch (e: IOException) {
        }
        recordStream = null
        handler = null
    }

    /** One frame of the live view: the stream's name and the time on a background that changes by the second. */
    private fun writeFrame(out: OutputStream) {
        val time = System.currentTimeMillis()
        val frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)
        Canvas(frame).apply {
            drawColor(Color.HSVToColor(floatArrayOf((time / 1000 % 360).toFloat(), .5f, .6f)))
            drawText("$source ${java.util.Date(time)}", 16f, 340f, Paint().apply {
                color = Color.WHITE
                textSize = 20f
            })
        }
        if (!frame.compress(Bitmap.CompressFormat.JPEG, 85, out)) throw IOException("frame not encoded")
        frame.recycle()
    }
}
