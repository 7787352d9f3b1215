/*
 * Writes leveled log entries to log.txt in the app's files directory, but both switches are fixed
 * at false here, so every call returns at once. When enabled, initLog must run first: it deletes
 * any old log and opens a fresh UTF-8 writer. Each level method captures the calling thread's
 * name, then hands the write to a single-thread coroutine scope. writeEntry and flush synchronize
 * on the object, so an entry and a flush marker never interleave.
 */
package com.zaldabex.cpd.helper

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.zaldabex.cpd.device.guardLaunch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors

object FileLogger {

    private val enabled = false
    private val verbose = false
    /**
     * Stays null until initLog succeeds; the safe calls in writeEntry and flush then drop output
     * silently.
     */
    private var logWriter: OutputStreamWriter? = null
    private var logStream: FileOutputStream? = null

    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd: HH:mm:ss")
    /**
     * One worker thread runs the queued writes one at a time, off the caller's thread.
     */
    private val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    private val scope = CoroutineScope(dispatcher)

    fun isEnabled() = enabled

    fun getLogFile(context: Context) = File(context.filesDir, "log.txt")

    fun initLog(context: Context) {
        if (enabled) {
            try {
                val file = getLogFile(context)
                // Deleting first makes each initLog start from an empty file; any failure is
                // swallowed and leaves the writer null.
                file.delete()
                logStream = FileOutputStream(file)
                logWriter = OutputStreamWriter(logStream!!, Charsets.UTF_8)
            } catch (e: Exception) {

            }
        }
    }

    fun debug(tag: String?, message: String?) {
        if (enabled) {
            // Read here because inside the launched block the current thread would be the logger's
            // pool thread.
            val threadName = Thread.currentThread().toString()
            scope.guardLaunch {
                // A null tag falls back to "CPD_LOGGER" only for Logcat; the file entry shows
                // "null" instead.
                if (verbose) Log.d(tag ?: "CPD_LOGGER", message)
                writeEntry("DEBUG", tag, threadName, message)
            }
        }
    }

    fun info(tag: String?, message: String?) {
        if (enabled) {
            val threadName = Thread.currentThread().toString()
            scope.guardLaunch {
                if (verbose) Log.i(tag ?: "CPD_LOGGER", message)
                writeEntry("INFO", tag, threadName, message)
            }
        }
    }

    fun warn(tag: String?, message: String?) {
        if (enabled) {
            val threadName = Thread.currentThread().toString()
            scope.guardLaunch {
                if (verbose) Log.w(tag ?: "CPD_LOGGER", message)
                writeEntry("WARN", tag, threadName, message)
            }
        }
    }

    fun error(tag: String?, message: String?) {
        if (enabled) {
            val threadName = Thread.currentThread().toString()
            scope.guardLaunch {
                if (verbose) Log.e(tag ?: "CPD_LOGGER", message)
                writeEntry("ERROR", tag, threadName, message)
            }
        }
    }

    @Synchronized
    fun flush(byTimer: Boolean = false, countEntries: Int = 0) {
        // Appends the marker text before forcing the buffered entries out to the file.
        logWriter?.append("!!!!FLUSH!!!!")
        logWriter?.flush()
    }

    @Synchronized
    private fun writeEntry(level: String, tag: String?, threadName: String, message: String?) {
        // Each entry holds the level between "==", the timestamp, the thread, then "tag: message",
        // and a blank line after it.
        logWriter?.append("==$level== ${dateFormat.format(Date())} ${threadName} $tag: $message\n\n")
    }

}
