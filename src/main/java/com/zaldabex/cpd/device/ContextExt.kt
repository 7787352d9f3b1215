/*
 * Adds Context helpers that start activities without throwing, decide large-screen status once,
 * read the status bar height and show a loading dialog.
 */
package com.zaldabex.cpd.device

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.zaldabex.cpd.R
import com.zaldabex.cpd.helper.FileLogger

/**
 * Context extension
 */
fun Context.startActivitySafely(intent: Intent) {
    try {
        startActivity(intent)
    } catch (ex: Exception) {
        // Any exception, such as no matching activity, is only logged, so callers get no sign of
        // failure.
        FileLogger.warn("ContextExtension", "Failed to start activity: $intent")
    }
}

/**
 * Shared across every Context, so the first answer is kept even if the configuration later
 * changes.
 */
private var cachedIsPad: Boolean? = null
fun Context.isPad(): Boolean {
    val isPad = cachedIsPad
    if (isPad != null) {
        return isPad
    }

    // A masked size of LARGE (3) or XLARGE (4) gives true, while NORMAL (2) gives false.
    return ((resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE).also {
        cachedIsPad = it
    }
}


fun Context.getStatusBarHeight() =
        try {
            // getIdentifier returns 0 when the dimen is missing; that case and any other error end
            // in 0.
            val resId = resources.getIdentifier("status_bar_height", "dimen", "android").takeIf { it > 0 } ?:
                    throw IllegalArgumentException("no res id for status bar height")

            resources.getDimensionPixelSize(resId)
        } catch (e: Exception) {
            0
        }

fun Context.showProgressDialog(): Dialog {
    return ProgressDialog.show(this,
            getString(R.string.dialog_loading),
            getString(R.string.dialog_waiting)).also {
        it.show()
    }
}
