/*
 * Starts the config request in GlobalScope, detached from any lifecycle, and returns its Job.
 */
package com.zaldabex.cpd.helper

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Fire-and-forget requestConfigsCoroutine; errors go to ExceptionHandler.
 */
fun launchBackgroundRequest() = GlobalScope.launch(ExceptionHandler()) {
    requestConfigsCoroutine()
}
