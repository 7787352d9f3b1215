package com.zaldabex.cpd.helper

/**
 * Empty implementation of SdkCallback. Every method except onNavigate is final, so subclasses
 * can react only to that callback and the others are always ignored.
 */
abstract class SdkCallbackAdapter: SdkCallback {

    final override fun onBioAuth(codeId: String) {}

    final override fun onVideoStreaming(url: String, positionId: String) {}

    final override fun onScanQrCode(withResult: Boolean) {}

    final override fun onStatusBar(isDark: Boolean, color: Int) {}

    final override fun onToken(token: String) {}

    override fun onNavigate(url: String, headerFlags: Int) {}

    final override fun onTabsDisplay(display: Boolean) {}

    final override fun onPageFinished(title: String?) {}

    final override fun onNotificationCount(id: String, count: Int) {}

    final override fun onScreenOrientation(portrait: Boolean) {}

    final override fun onBrowse(url: String) {}

    final override fun onHeaderButtons(headerFlags: Int) {}

    final override fun onLanguage(language: String) {}

    final override fun onTabSelect(tabId: String) {}

    final override fun onGoBack() {}

    final override fun onClose() {}

    final override fun onLogout() {}

    final override fun onLoadFailed() {}
}
