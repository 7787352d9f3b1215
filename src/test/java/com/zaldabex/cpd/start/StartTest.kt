/*
 * Runs the app's start path against a local backend. This covers the splash screen's consent
 * dialog, the configuration fetch, the token check, the failure layout and retry, and the app-wide
 * failure and logout events. Configurations and AuthManager keep static state, so setUp clears it
 * by reflection. Each test that starts a BackendServer keeps it in server for tearDown to stop.
 * Screens move on only after the backend answers, so tests wait through waitFor, which also
 * advances the main looper's clock.
 */
package com.zaldabex.cpd.start

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Process
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.PrivacyConsent
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.GlobalFailureActivity
import com.zaldabex.cpd.activity.LoginActivity
import com.zaldabex.cpd.activity.PrivacyActivity
import com.zaldabex.cpd.activity.SplashActivity
import com.zaldabex.cpd.activity.WebActivity
import com.zaldabex.cpd.config.Backend
import com.zaldabex.cpd.helper.EventPoster
import com.zaldabex.cpd.helper.launchBackgroundRequest
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import com.facebook.imagepipeline.image.ImmutableQualityInfo
import com.facebook.imagepipeline.request.ImageRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import stub.backend.BackendServer
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Jobs 1, 2, 17, 19: start, privacy policy, global events and failure screen, background refresh. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Stays null in tests that never reach the backend. The server-down test fills it only once
     * the port should start answering.
     */
    private var server: BackendServer? = null

    @Before
    fun setUp() {
        // Configurations and AuthManager are process-wide: start each test with no fetched configs and no token.
        Configurations::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(null, false)
        // Both fields are static, hence the null receiver. A renamed field makes getDeclaredField
        // throw, which fails every test here in setup.
        AuthManager::class.java.getDeclaredField("token").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /** Idles the main looper (advancing its clock) until [check] holds. */
    private fun waitFor(check: () -> Boolean) {
        // Gives up after ten seconds of wall-clock time. Each pass moves the main looper 100 ms
        // forward so that delayed posts, such as the splash delay, can run. The final assert fails
        // the test on timeout.
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        assertTrue(check())
    }

    private fun nextStarted(activity: Activity): String? {
        // Peeks first so the wait does not consume the intent, then takes it and returns the first
        // started activity's class name.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component?.className
    }

    private fun startSplash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Fails at once unless the latest dialog is on screen.
     */
    private fun consentDialog() = ShadowAlertDialog.getLatestAlertDialog().also { assertTrue(it.isShowing) }

    @Test
    fun firstStartAgreeRecordsConsentFetchesConfigsThenLogin() {
        server = Backend.start()
        val splash = startSplash()

        consentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // With no saved token, the splash goes on to login once the configs are fetched.
        assertEquals(LoginActivity::class.java.name, nextStarted(splash))
        assertTrue(PrivacyConsent.isAccepted)
        assertTrue(server!!.requests.contains("GET /v1/app/getconfig"))
        assertTrue(Configurations.isReady())
    }

    @Test
    fun cachedSplashAdShowsResolvedImageAndTapOpensItsPage() {
        server = Backend.start()
        PrivacyConsent.accept()
        val url = Configurations.getSplashImageUrl()!!
        // The pipeline can't decode here, so the image it would have cached is put in its bitmap cache.
        val pipeline = Fresco.getImagePipeline()
        // The key is built from a plain request for the same URL with no caller context. If the
        // splash's request yields another key, the cache misses and the wait below times out.
        pipeline.bitmapMemoryCache.cache(pipeline.getCacheKey(ImageRequest.fromUri(url), null), CloseableReference.of<CloseableImage>(
                CloseableStaticBitmap(Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888), SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0)))
        val splash = startSplash()
        val image = splash.findViewById<SimpleDraweeView>(R.id.adImageView)

        waitFor { image.controller != null }
        // The controller's text names the URL it was built for, which shows the drawee was given
        // the configured ad URL.
        assertTrue(image.controller.toString().contains(url))
        image.performClick()

        val page = shadowOf(splash).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component?.className)
        assertTrue(page.dataString!!.startsWith("http"))
    }

    @Test
    fun disagreeEndsProcess() {
        startSplash()

        // The negative button ends the process, which ShadowProcess records instead of dying, and
        // consent stays unrecorded.
        consentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertFalse(PrivacyConsent.isAccepted)
    }

    @Test
    fun privacyLinkOpensPolicyPage() {
        val splash = startSplash()
        val message = shadowOf(consentDialog()).view as TextView
        val text = message.text as Spanned
        // single() fails on zero links or on more than one. The span must cover exactly the link
        // text.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals(splash.getString(R.string.splash_privacy_link_text),
                text.substring(text.getSpanStart(link), text.getSpanEnd(link)))

        link.onClick(message)

        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, intent.component?.className)
        val page = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.titleBar).visibility)
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.privacyWebView)).lastLoadedUrl.startsWith("http"))
    }

    @Test
    fun serverDownShowsFailedLayoutAndRetryWorksOnceUp() {
        // Binding port 0 takes a free port, and use closes the socket at once. Nothing listens
        // there, so requests fail until the server below starts on the same port.
        val port = ServerSocket(0).use { it.localPort }
        Backend.point(port)
        PrivacyConsent.accept()
        val splash = startSplash()
        val failedLayout = splash.findViewById<View>(R.id.failedLayout)
        val retry = splash.findViewById<View>(R.id.retry_button)

        waitFor { failedLayout.visibility == View.VISIBLE && retry.isEnabled }
        // The failed fetch must leave Configurations not ready, so the retry has real work to do.
        assertFalse(Configurations.isReady())

        server = BackendServer(port).start()
        // Retry fetches again, and this time gets an answer. With no token, it goes on to login.
        retry.performClick()

        assertEquals(LoginActivity::class.java.name, nextStarted(splash))
    }

    @Test
    fun validSavedTokenGoesToMain() {
        server = Backend.start()
        // A token issued by the backend, so verifytoken accepts it and the splash opens
        // MainActivity.
        AuthManager.setToken(Backend.loginToken())
        PrivacyConsent.accept()

        val splash = startSplash()

        assertEquals(MainActivity::class.java.name, nextStarted(splash))
        assertTrue(server!!.requests.contains("POST /v1/app/verifytoken"))
    }

    @Test
    fun globalEventsOpenFailureScreenWithRetryAndLogin() {
        server = Backend.start()
        AuthManager.setToken(Backend.loginToken())
        // Any running screen can host the reaction to the global events. PrivacyActivity is built
        // here with no intent extras.
        val screen = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()

        // The failure screen starts with no looper idling, while the logout below is waited for.
        EventPoster.postShowGlobalFailed()
        val failureIntent = shadowOf(screen).nextStartedActivity
        assertEquals(GlobalFailureActivity::class.java.name, failureIntent.component?.className)

        EventPoster.postLogout()
        assertEquals(LoginActivity::class.java.name, nextStarted(screen))
        assertFalse(AuthManager.isLoggedIn)

        // The failure screen's retry fetches the configs and, with no session left, opens login.
        val failure = Robolectric.buildActivity(GlobalFailureActivity::class.java, failureIntent).setup().get()
        assertEquals(View.VISIBLE, failure.findViewById<View>(R.id.failedLayout).visibility)
        failure.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(failure))
        assertTrue(Configurations.isReady())
    }

    @Test
    fun leavingSplashOrFailureScreenBeforeTheAnswerOpensNothing() {
        server = Backend.start()
        PrivacyConsent.accept()
        // The controllers are kept so the lifecycle can be driven to destroy before any answer
        // arrives.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        splash.pause().stop().destroy()
        val failure = Robolectric.buildActivity(GlobalFailureActivity::class.java).setup()
        // Retry is pressed so the failure screen also has a request in flight when it is
        // destroyed.
        failure.get().findViewById<View>(R.id.retry_button).performClick()
        failure.pause().stop().destroy()

        // Long enough for the splash's delay and both answers from the backend on loopback.
        repeat(40) {
            // Forty passes give four seconds of looper time and about two seconds of real sleep.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        // nextStartedActivity is null when nothing was started, so both screens must have dropped
        // their answers.
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        assertNull(shadowOf(failure.get()).nextStartedActivity)
    }

    @Test
    fun backgroundRefreshPostsFailureWhenServerDown() {
        // A port nothing listens on, so the refresh request fails.
        Backend.point(ServerSocket(0).use { it.localPort })
        val screen = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()

        // The failure screen and the login screen may start in either order, so the two names
        // taken below are compared as a set.
        launchBackgroundRequest()

        // The failed config request posts the failure event; with no session it also posts the logout event.
        assertEquals(setOf(GlobalFailureActivity::class.java.name, LoginActivity::class.java.name),
                setOf(nextStarted(screen), nextStarted(screen)))
    }
}
