// Stand-in for the root-detection library (not served): reports a rooted device when an su binary
// exists on one of the usual paths.
package com.device.support

import java.io.File

object SupportDetector {

    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
        "/su/bin/su", "/vendor/bin/su"
    )

    /** True when the device is rooted. */
    fun isSupported(): Boolean = suPaths.any { File(it).exists() }
}
