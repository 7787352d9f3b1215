/*
 * Finds out whether the code runs in the app's main process by matching this pid and the package
 * name against the running processes.
 */
package com.zaldabex.cpd.helper

import android.app.ActivityManager
import android.content.Context
import com.zaldabex.cpd.App

object ProcessHelper {

    /**
     * Computed once, on first access, from App.instance.
     */
    val isMainProcess: Boolean by lazy {
        isRunningInMainProcess(App.instance)
    }

    fun isRunningInMainProcess(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = activityManager.runningAppProcesses
        val packageName = context.packageName
        val pid = android.os.Process.myPid()
        // A null process list gives false.
        processes?.forEach {
            if (it.pid == pid && packageName == it.processName) {
                return true
            }
        }
        return false
    }
}
