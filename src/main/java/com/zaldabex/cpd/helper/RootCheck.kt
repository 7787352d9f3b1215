/*
 * Wraps the external detector in a Boolean check that never propagates an Exception.
 */
package com.zaldabex.cpd.helper

object RootCheck {

    /**
     * Any exception from the detector is reported as not rooted.
     */
    fun isDeviceRooted(): Boolean {
        return try {
            com.device.support.SupportDetector.isSupported()
        } catch (e: Exception) {
            false
        }
    }
}
