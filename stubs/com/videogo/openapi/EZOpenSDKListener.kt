// Stand-in for the camera cloud SDK's listeners (com.videogo): a local recording's outcome.
package com.videogo.openapi

object EZOpenSDKListener {
    enum class EZStreamDownloadError

    interface EZStreamDownloadCallback {
        fun onSuccess(path: String?)
        fun onError(errorType: EZStreamDownloadError?)
    }
}
