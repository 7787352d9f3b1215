/*
 * Small helpers for view visibility, fire-and-forget coroutines and filling a {0} placeholder.
 */
package com.zaldabex.cpd.device

import android.view.View
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun View.setVisible(visible: Boolean, gone: Boolean) {
    // gone matters only when hidden: (false, true) gives GONE, while (false, false) gives
    // INVISIBLE.
    val visibility = if (visible) View.VISIBLE else if (gone) View.GONE else View.INVISIBLE
    if (this.visibility != visibility) {
        this.visibility = visibility
    }
}

fun CoroutineScope.guardLaunch(block: suspend () -> Unit): Job {
    // Exceptions thrown by the block are swallowed
    val handler = CoroutineExceptionHandler { _, exception ->

    }
    return launch(handler) {
        block()
    }
}

/**
 * Replaces every {0}; for example, "{0} left" with 3 gives "3 left".
 */
fun String.fillNumber(number: Int) = this.replace("{0}", number.toString())
