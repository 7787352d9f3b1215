/*
 * A coroutine context element registered under the CoroutineExceptionHandler key. When file
 * logging is enabled it logs uncaught coroutine exceptions as warnings; otherwise it swallows them
 * silently.
 */
package com.zaldabex.cpd.helper

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ExceptionHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (FileLogger.isEnabled()) FileLogger.warn("Globals", "error on requestConfigsGlobal: $exception")
    }
}
