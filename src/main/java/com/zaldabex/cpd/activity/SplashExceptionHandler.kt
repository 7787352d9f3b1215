/*
 * Serves as the exception handler for the splash ad coroutine, taking each uncaught failure in
 * place of default handling and doing nothing with it.
 */
package com.zaldabex.cpd.activity

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class SplashExceptionHandler
    : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // errors of the splash job are ignored
    }
}
