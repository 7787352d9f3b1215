package com.zaldabex.cpd

import com.zaldabex.cpd.helper.PrefsStore

/**
 * Tracks whether the user has accepted the privacy policy.
 */
object PrivacyConsent {

    /** True once the user has accepted the privacy policy. */
    val isAccepted: Boolean
        get() = PrefsStore.getBoolean("dvt_privacy", false)

    /** Persists acceptance of the privacy policy. */
    fun accept() {
        // Stored under "dvt_privacy". isAccepted reads false until this runs.
        PrefsStore.setBoolean("dvt_privacy", true)
    }
}
