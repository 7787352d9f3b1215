package com.zaldabex.cpd.helper

/**
 * Listener for SDK events. Implementers must provide every method, or extend SdkCallbackAdapter to
 * get empty defaults.
 */
interface SdkCallback {

    fun onCodeId(codeId: String)

    fun onUrlAndPosition(url: String, positionId: String)

    fun onStateChanged(state: Boolean)

    fun onStateChangedWithCode(state: Boolean, code: Int)

    fun onToken(token: String)

    fun onUrlWithCode(url: String, code: Int)

    fun onEnabledChanged(enabled: Boolean)

    fun onStateChanged(url: String?)

    fun onIdWithCode(id: String, code: Int)

    fun onVisibilityChanged(visible: Boolean)

    fun onUrl(url: String)

    fun onCountChanged(count: Int)

    fun onLanguage(language: String)

    fun onId(id: String)

    fun onGoBack()

    fun onClose()

    fun onLogout()

    fun onLoadFailed()


}
