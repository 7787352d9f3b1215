/*
 * Robolectric tests that drive LoginActivity against a BackendServer started before and stopped
 * after each test. pageWebView finds the fragment whose view holds R.id.webview_container and
 * takes that container's first child as the page's WebView. follow hands a URL straight to that
 * view's client and then drains the main looper, so work posted in reply has run before the caller
 * asserts. The first test follows a login token redirect through to the stored token, the loaded
 * user, the push registration, the fingerprint offer and MainActivity. The second opens the
 * activity on a given URL and checks the expired-pattern dialog.
 */
package com.zaldabex.cpd.web

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.view.ViewGroup
import android.webkit.WebView
import com.zaldabex.cpd.App
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.BiometricActivity
import com.zaldabex.cpd.activity.LoginActivity
import com.zaldabex.cpd.config.Backend
import com.zaldabex.cpd.helper.PrefsStore
import com.zaldabex.cpd.push.PushManager
import com.zaldabex.cpd.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowLooper
import stub.backend.BackendServer

/** The web view a BaseWebFragment put into its container. */
fun FragmentActivity.pageWebView(): WebView = supportFragmentManager.fragments
    .first { it.view?.findViewById<ViewGroup>(R.id.webview_container) != null }
    .view!!.findViewById<ViewGroup>(R.id.webview_container).getChildAt(0) as WebView

/** Hands [url] to the page's web view client, as the WebView does for a link or redirect. */
fun WebView.follow(url: String): Boolean {
    // A Robolectric WebView loads no pages, so the client is called here directly; true means the
    // client took the URL instead of the WebView.
    val handled = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, url)
    ShadowLooper.idleMainLooper()
    return handled
}


/** The login page, its dvt://user/login redirect and the pattern-expired dialog. */
@RunWith(RobolectricTestRunner::class)
class WebLoginTest {

    /**
     * Replaced in setUp for each test, so every test has its own port and registrations.
     */
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = Backend.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun loginRedirectStoresVerifiesRegistersPushOffersFingerprintAndOpensMain() {
        // The fingerprint feature, detected hardware and one enrolled finger make the fingerprint
        // offer checked at the end expected.
        shadowOf(App.instance.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(App.instance.getSystemService(FingerprintManager::class.java))
            .apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        // Signed out first, so a user seen after the redirect comes from it.
        AuthManager.setUser(null)
        // The test later expects the server to hold exactly this id for the app instance.
        PrefsStore.setString(PushManager.preferenceKeyFor("LeanCloudPush"), "reg-login")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val webView = activity.pageWebView()

        // The configured login page on the private web domain, with the domain parameters.
        val loaded = Uri.parse(shadowOf(webView).lastLoadedUrl)
        // The query is removed here; its api parameter is checked on the next line.
        assertEquals("http://127.0.0.1:${server.port}/login", loaded.buildUpon().clearQuery().build().toString())
        assertEquals("http://127.0.0.1:${server.port}", loaded.getQueryParameter("api"))
        assertEquals(Configurations.getString("set"), activity.findViewById<android.widget.TextView>(R.id.cloudConfigButton).text)

        // The page's form answers with the token redirect, which the web view hands to its client.
        val token = Backend.loginToken()
        assertTrue(webView.follow("dvt://user/login?token=$token"))

        // Login and push registration end asynchronously, so both are waited for before the
        // asserts.
        waitFor { AuthManager.user != null && server.registrations[AuthManager.appInstanceId] != null }
        assertEquals(token, AuthManager.token)
        assertEquals(token, PrefsStore.getString("token", null))
        assertEquals("admin", AuthManager.user?.userName)
        assertEquals(token, server.registrations[AuthManager.appInstanceId]!!.token)
        assertEquals("reg-login", server.registrations[AuthManager.appInstanceId]!!.registerId)

        // An enrolled finger: the user is offered fingerprint unlock, and accepting runs the prompt.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted, so the prompt activity has been started.
        ShadowLooper.idleMainLooper()
        val prompt = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BiometricActivity::class.java.name, prompt.component!!.className)
        // Answers the prompt with RESULT_OK, as a recognised finger would.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent())
        assertTrue(AuthManager.biometricEnabled)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun overrideUrlLoadsAsGivenAndExpiredPatternShowsDialog() {
        val intent = LoginActivity.newIntent(App.instance, "http://127.0.0.1:${server.port}/cloudset", true)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()

        assertEquals("http://127.0.0.1:${server.port}/cloudset", shadowOf(activity.pageWebView()).lastLoadedUrl)
        // Robolectric resets the latest dialog between tests, so this is the latest one shown
        // during this test.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(Configurations.getString("pattern_expired"), shadowOf(dialog).message.toString())
    }
}
