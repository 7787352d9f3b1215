/*
 * Application subclass that stores itself in App.instance, applies the stored language, then hands
 * startup to AppBootstrap with the inverse of the privacy-consent flag.
 */
package com.zaldabex.cpd

import android.app.Application
import com.zaldabex.cpd.helper.LocaleManager

open class App : Application() {

    companion object {
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        LocaleManager.updateLanguage(this, LocaleManager.getCurrentLanguage(this))
        // Services that need the user's consent wait until SplashActivity's agree button.
        AppBootstrap.start(this, !PrivacyConsent.isAccepted)
    }
}
