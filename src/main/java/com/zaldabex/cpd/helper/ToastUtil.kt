/*
 * Shows short toasts from any thread, with at most one on screen. Calls from a background thread
 * are posted to the main looper's handler. Calls already on the main thread show the toast at
 * once. A new toast cancels the previous one first.
 */
package com.zaldabex.cpd.helper

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastUtil {

    private var lastToast: Toast? = null

    private val mainHandler = Handler(Looper.getMainLooper())


    /**
     * A null context or text returns early, and empty text shows nothing; ignore1 and ignore2 are
     * not read.
     */
    fun showText( context: Context?, text: String?, ignore1: Int = 0, ignore2: Int = 1) {
        context?:return
        text?:return

        // The posted lambda keeps only the application context, so it holds no reference to the
        // caller's context.
        val finalContext = context.applicationContext

        if (text.isNotEmpty()) {
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                mainHandler.post { makeTextToast(finalContext, text, Toast.LENGTH_SHORT) }
            } else {
                makeTextToast(context, text, Toast.LENGTH_SHORT)
            }
        }
    }

    fun postResource( context: Context?, resource: Int, ignore1: Int, ignore2: Int = 1) {
        context?:return

        val finalContext = context.applicationContext

        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            mainHandler.post { makeResourceToast(finalContext, resource, Toast.LENGTH_SHORT) }
        } else {
            makeResourceToast(context, resource, Toast.LENGTH_SHORT)
        }
    }

    private fun makeTextToast(context: Context, message: String, duration: Int) {
        // Cancelling first makes a new toast replace the old one rather than wait behind it.
        cancelLastToast()
        lastToast = Toast.makeText(context, message, duration)
        lastToast?.show()
    }

    private fun makeResourceToast(context: Context, resource: Int, duration: Int) {
        cancelLastToast()
        lastToast = Toast.makeText(context, resource, duration)
        lastToast?.show()
    }

    private fun cancelLastToast() {
        lastToast?.cancel()
    }

}
