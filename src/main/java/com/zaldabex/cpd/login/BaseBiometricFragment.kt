/*
 * Gives login fragments a shared base that remembers the status bar style, runs work on the UI
 * thread only while the host activity is alive, and sends a biometric check through
 * BiometricActivity. A subclass calls startBiometricForResult with a request code, which is kept
 * in pendingRequestCode. onActivityResult matches the returned code, calls onBiometricSucceeded or
 * onBiometricFailed, then clears the pending code. The status bar fields and the pending code are
 * written in onSaveInstanceState and read back in onViewCreated, so a recreated fragment still
 * recognises a result for a request made before recreation.
 */
package com.zaldabex.cpd.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.activity.BaseActivity
import com.zaldabex.cpd.activity.BiometricActivity
import com.zaldabex.cpd.device.startActivitySafely

/**
 * 描述：Fragment 基类，封装状态栏、界面线程和生物识别相关方法
 */
abstract class BaseBiometricFragment : Fragment() {
    protected var statusBarColor: Int? = null
    protected var statusBarDarkText: Boolean? = null
    /**
     * Int.MIN_VALUE means no biometric request is pending, and onActivityResult ignores any
     * request code that does not equal this field.
     */
    private var pendingRequestCode = Int.MIN_VALUE

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("status_bar_color")) {
                statusBarColor = savedInstanceState.getInt("status_bar_color")
            }
            if (savedInstanceState.containsKey("status_bar_dark_text")) {
                statusBarDarkText = savedInstanceState.getBoolean("status_bar_dark_text")
            }
            pendingRequestCode = savedInstanceState.getInt("pending_request_code", Int.MIN_VALUE)
        }

        // The restored style is only recorded here and not pushed to the activity, because
        // updateSystemUI is false, and both values must be present.
        statusBarDarkText?.let {
            statusBarColor?.let { color ->
                applyStatusBar(it, color, force = true, updateSystemUI = false)
            }
        }
    }

    private fun runSafelyOnUiThread(r: Runnable) {
        // Work is dropped rather than queued when the fragment is detached or being removed, or
        // when the activity is gone or finishing.
        if (!isDetached && !isRemoving && activity != null && activity?.isFinishing == false) {
            // On the main thread the block runs inline, so the caller sees the effect at once, and
            // from any other thread it is posted to the activity.
            if (Looper.getMainLooper().thread === Thread.currentThread()) {
                r.run()
            } else {
                activity?.runOnUiThread { r.run() }
            }
        }
    }

    /**
     * The activity is passed both as receiver and as argument, so the block can use either this or
     * it, and nothing runs when the host is not a BaseActivity.
     */
    fun runWithActivity(r: BaseActivity.(BaseActivity) -> Unit) {
        runSafelyOnUiThread(Runnable {
            (activity as? BaseActivity)?.let {
                r(it, it)
            }
        })
    }

    fun runWithMainActivity(r: MainActivity.(MainActivity) -> Unit) {
        runSafelyOnUiThread(Runnable {
            (activity as? MainActivity)?.let {
                r(it, it)
            }
        })
    }

    override fun startActivity(intent: Intent) {
        runSafelyOnUiThread(Runnable {
            context?.let { context ->
                context.startActivitySafely(intent)
            }
        })
    }

    /**
     * force only stores the style so it can be restored later, and only updateSystemUI pushes it
     * to the host, so the two flags act independently.
     */
    protected fun applyStatusBar(darkText: Boolean, color: Int, force: Boolean, updateSystemUI: Boolean) {
        if (force) {
            statusBarColor = color
            statusBarDarkText = darkText
        }
        if (updateSystemUI) {
            (activity as? BaseActivity)?.applyStatusBar(darkText, color)
        }
    }

    fun finishHostActivity() {
        runSafelyOnUiThread(Runnable {
            activity?.finish()
        })
    }

    fun startBiometricForResult(requestCode: Int) {
        runWithActivity {
            // The code is stored before the activity starts so that the result can be matched, and
            // a second call overwrites the first code.
            pendingRequestCode = requestCode
            this@BaseBiometricFragment.startActivityForResult(Intent(it, BiometricActivity::class.java), requestCode)
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == pendingRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                onBiometricSucceeded(pendingRequestCode)
            } else {
                onBiometricFailed(pendingRequestCode)
            }
            // Clearing the code means a later result with the same code does not fire the
            // callbacks again.
            pendingRequestCode = Int.MIN_VALUE
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("pending_request_code", pendingRequestCode)
        if (statusBarColor != null && statusBarDarkText != null) {
            outState.putInt("status_bar_color", statusBarColor!!)
            outState.putBoolean("status_bar_dark_text", statusBarDarkText!!)
        }
    }

    protected open fun onBiometricSucceeded(requestCode: Int) {}
    protected open fun onBiometricFailed(requestCode: Int) {}
    open fun isBackBlocked() = false
}
