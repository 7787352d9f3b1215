// Stand-in for the camera cloud SDK's entry point (com.videogo.openapi.EZOpenSDK): a plain local camera
// cloud. Calls need the app key given to initLib and an access token, as the cloud's do; every serial
// names a camera that can pan/tilt and talk, and the cloud keeps the pan/tilt move each camera makes.
package com.videogo.openapi

import android.content.Context
import android.util.Log
import com.videogo.exception.BaseException
import com.videogo.openapi.bean.EZDeviceInfo

class EZOpenSDK private constructor(private val appKey: String) {
    private var accessToken: String? = null

    /** The move each camera is making, by serial; a camera standing still has none. */
    val ptzMoves: MutableMap<String, EZConstants.EZPTZCommand> = HashMap()

    fun setAccessToken(token: String?) {
        accessToken = token
    }

    fun getDeviceInfo(deviceSerial: String?): EZDeviceInfo {
        checkSession(deviceSerial)
        // Same answer for every serial; the SDK asks the cloud, which fails for a device not on
        // the account.
        return EZDeviceInfo(true, EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex)
    }

    /** START begins a move; STOP ends the move in that direction and is false when none was made. */
    fun controlPTZ(
        deviceSerial: String?, cameraNo: Int, command: EZConstants.EZPTZCommand,
        action: EZConstants.EZPTZAction, speed: Int
    ): Boolean {
        val serial = checkSession(deviceSerial)
        log("ptz $serial/$cameraNo $command $action speed $speed")
        synchronized(ptzMoves) {
            if (action == EZConstants.EZPTZAction.EZPTZActionSTART) {
                ptzMoves[serial] = command
                return true
            }
            return ptzMoves.remove(serial, command)
        }
    }

    fun createPlayerWithUrl(url: String?): EZPlayer? = if (url.isNullOrEmpty()) null else EZPlayer(this, url)

    fun createPlayer(deviceSerial: String?, cameraNo: Int): EZPlayer? =
        if (deviceSerial.isNullOrEmpty()) null else EZPlayer(this, "$deviceSerial/$cameraNo")

    internal fun checkToken() {
        if (accessToken.isNullOrEmpty()) throw BaseException("access token missing for app $appKey", 10002)
    }

    private fun checkSession(deviceSerial: String?): String {
        checkToken()
        if (deviceSerial.isNullOrEmpty()) throw BaseException("device serial missing", 20002)
        return deviceSerial
    }

    companion object {
        private var instance: EZOpenSDK? = null
        private var showLog = false

        fun showSDKLog(show: Boolean) {
            showLog = show
        }

        internal fun log(message: String) {
            if (showLog) Log.i("EZOpenSDK", message)
        }

        /** False without an app key; a new key starts a new session. */
        fun initLib(context: Context, appKey: String?): Boolean {
            if (appKey.isNullOrEmpty()) return false
            if (instance?.appKey != appKey) instance = EZOpenSDK(appKey)
            log("initLib ${context.packageName} $appKey")
            return true
        }

        fun getInstance(): EZOpenSDK = instance ?: throw IllegalStateException("initLib not called")
    }
}
