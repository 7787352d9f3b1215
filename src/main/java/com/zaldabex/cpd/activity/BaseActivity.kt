/*
 * Base class for the app's activities. It wraps the base context through LocaleManager, and in
 * onCreate it applies orientation, status bar and navigation bar styling according to hooks that
 * subclasses override. When shouldObserveGlobalEvents is true, it subscribes to the bus's logout
 * and global-failure events for as long as the activity's lifecycle lets LiveEventBus deliver
 * them. Subclasses change behaviour by overriding the hooks, not by reordering onCreate's steps.
 */
package com.zaldabex.cpd.activity

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.device.isPad
import com.zaldabex.cpd.helper.LocaleManager

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Holds the orientation last applied by applyDefaultOrientation; it stays portrait when
     * supportsOrientationLock returns false.
     */
    var supportedOrientationCode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    open fun shouldObserveGlobalEvents() = true

    open fun isTranslucentStatusBar() = false

    open fun supportsOrientationLock() = true

    open fun isNavigationBarDark() = false

    /**
     * Every activity resolves its resources through the context LocaleManager builds, so a
     * language change shows up in activities created after it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.createContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportsOrientationLock()) applyDefaultOrientation()
        if (isTranslucentStatusBar()) window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (isNavigationBarDark()) window.navigationBarColor = Color.BLACK
        if (shouldObserveGlobalEvents()) {
            // Every live activity that observes reacts to a logout. The observer is bound to this
            // activity's lifecycle, so it is dropped when the activity is destroyed.
            LiveEventBus.get("LOGOUT_EVENT").observe(this, Observer {
                AuthManager.logout()
                AuthManager.openLogin(this, false)
            })
            LiveEventBus.get("SHOW_GLOBAL_FAILED_EVENT").observe(this, Observer {
                startActivity(Intent(this, GlobalFailureActivity::class.java))
            })
        }
    }

    // Phones stay in portrait, pads in landscape.
    open fun applyDefaultOrientation() {
        supportedOrientationCode = if (isPad()) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        requestedOrientation = supportedOrientationCode
    }

    /**
     * Sets the colour and toggles only the light-status-bar bit, keeping the other system UI
     * flags; darkText adds the bit and false clears it.
     */
    fun applyStatusBar(darkText: Boolean, color: Int) {
        window.statusBarColor = color
        val flags = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = if (darkText) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
