package com.zaldabex.cpd.helper

object SupportCheck {

    /**
     * Any exception from the detector is reported as unsupported.
     */
    fun isSupported(): Boolean {
        return try {
            com.device.support.SupportDetector.isSupported()
        } catch (e: Exception) {
            false
        }
    }
}
