/*
 * Callbacks the SDK fires to let the host app react. The events cover authentication, streaming,
 * QR scans, the status bar, navigation, tabs, header buttons, language, orientation and closing or
 * logging out. Implement every method, or extend SdkCallbackAdapter.
 */
package com.zaldabex.cpd.helper

interface SdkCallback {

    fun onBioAuth(codeId: String)

    fun onVideoStreaming(url: String, positionId: String)

    fun onScanQrCode(withResult: Boolean)

    fun onStatusBar(isDark: Boolean, color: Int)

    fun onToken(token: String)

    fun onNavigate(url: String, headerFlags: Int)

    fun onTabsDisplay(display: Boolean)

    fun onPageFinished(title: String?)

    fun onNotificationCount(id: String, count: Int)

    fun onScreenOrientation(portrait: Boolean)

    fun onBrowse(url: String)

    fun onHeaderButtons(headerFlags: Int)

    fun onLanguage(language: String)

    fun onTabSelect(tabId: String)

    fun onGoBack()

    fun onClose()

    fun onLogout()

    fun onLoadFailed()


}
