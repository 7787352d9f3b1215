package com.zaldabex.cpd.helper

/**
 * Empty implementation of SdkCallback. Every method except onUrlWithCode is final, so subclasses
 * can react only to that callback and the others are always ignored.
 */
abstract class SdkCallbackAdapter: SdkCallback {

    final override fun onCodeId(codeId: String) {}

    final override fun onUrlAndPosition(url: String, positionId: String) {}

    final override fun onStateChanged(state: Boolean) {}

    final override fun onStateChangedWithCode(state: Boolean, code: Int) {}

    final override fun onToken(token: String) {}

    override fun onUrlWithCode(url: String, code: Int) {}

    final override fun onEnabledChanged(enabled: Boolean) {}

    final override fun onStateChanged(url: String?) {}

    final override fun onIdWithCode(id: String, code: Int) {}

    final override fun onVisibilityChanged(visible: Boolean) {}

    final override fun onUrl(url: String) {}

    final override fun onCountChanged(count: Int) {}

    final override fun onLanguage(language: String) {}

    final override fun onId(id: String) {}

    final override fun onGoBack() {}

    final override fun onClose() {}

    final override fun onLogout() {}

    final override fun onLoadFailed() {}
}
