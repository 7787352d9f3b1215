/*
 * Runs app start-up in two stages, only in the main process. The first stage loads saved or
 * bundled settings into Configurations and sets up logging, image loading and the event bus. The
 * second starts the API client, push channels and App Center. Each stage sets its own flag when it
 * finishes, so later calls skip it, and passing deferDependentInit as true runs only the first
 * stage and leaves the second for a later call.
 */
package com.zaldabex.cpd

import android.app.Application
import android.content.Context
import com.zaldabex.cpd.network.ApiClient
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.ProcessHelper
import com.zaldabex.cpd.helper.ToastUtil
import com.zaldabex.cpd.push.PushManager
import com.zaldabex.cpd.push.PushNotificationHelper
import com.facebook.drawee.backends.pipeline.Fresco
import com.jeremyliao.liveeventbus.LiveEventBus
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

/**
 * Initialises app-wide services in a fixed order. Safe to call more than once
 * — each service spins up at most one time.
 */
object AppBootstrap {

    /**
     * Set only once every step of the configuration stage has run; a throw before that leaves it
     * false, so the next call repeats the whole stage.
     */
    private var configReady = false
    private var servicesReady = false

    fun start(context: Context, deferDependentInit: Boolean) {
        // In any other process the call returns at once and sets no flag.
        if (!ProcessHelper.isMainProcess) return
        try {
            if (!configReady) {
                // A saved file in the files directory wins over the bundled configs.json asset;
                // when both yield null, Configurations.configuration stays unassigned.
                var configuration = Configurations.loadSavedConfiguration()
                if (configuration == null) {
                    configuration = Configurations.loadDefaultConfiguration()
                    if (FileLogger.isEnabled()) {
                        FileLogger.info("Configurations", "read default configs")
                    }
                } else {
                    if (FileLogger.isEnabled()) {
                        FileLogger.info("Configurations", "found saved configs")
                    }
                }
                configuration?.let { Configurations.configuration = it }
                val domains = Configurations.loadSavedDomains()
                if (domains != null && domains.isValid()) {
                    if (FileLogger.isEnabled()) {
                        FileLogger.info("Configurations", "read default cloud configs $domains")
                    }
                    Configurations.alternateDomains = domains
                }
                FileLogger.initLog(context)
                Fresco.initialize(context)
                LiveEventBus.config()
                    .lifecycleObserverAlwaysActive(false)
                    .autoClear(true)
                configReady = true
            }
            // A call with deferDependentInit false runs this later; it is reached only after the
            // configuration stage above finished without throwing.
            if (!deferDependentInit && !servicesReady) {
                ApiClient.init(context)
                PushNotificationHelper.createNotificationChannel(context)
                PushManager.startAll(context)
                val app = context.applicationContext as Application
                AppCenter.start(app, "YOUR_APP_CENTER_SECRET", Analytics::class.java, Crashes::class.java)
                servicesReady = true
            }
        } catch (e: Exception) {
            // Any exception from either stage ends in a toast rather than a crash, and the flag of
            // the failing stage stays false.
            e.printStackTrace()
            ToastUtil.showText(context, "error on initializing app")
        }
    }
}
