package com.zaldabex.cpd.web

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import com.zaldabex.cpd.App
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.BiometricActivity
import com.zaldabex.cpd.activity.LoginActivity
import com.zaldabex.cpd.activity.QRScanActivity
import com.zaldabex.cpd.activity.WebActivity
import com.zaldabex.cpd.config.Backend
import com.zaldabex.cpd.helper.LocaleManager
import com.zaldabex.cpd.main.MainScreen
import com.zaldabex.cpd.streaming.VideoStreamingActivity
import com.zaldabex.cpd.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every dvt:// command of a web page reaches its action; load failure and retry. */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {

    private val page = "https://web.example.com/page"

    /**
     * The page goes in as the intent's data, and the flags go through createIntent.
     */
    private fun web(flags: Int = 0x111): WebActivity = Robolectric.buildActivity(WebActivity::class.java,
        WebActivity.createIntent(App.instance, flags).setData(Uri.parse(page))).setup().get()

    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Consumes the intent, so each command's check sees only the screen that command started.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun pageLoadsAndCommandsOpenTheirScreens() {
        val activity = web()
        val webView = activity.pageWebView()
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        // Page loads carry the app's language as Accept-Language. The user agent ends with the
        // app's own token.
        assertEquals(LocaleManager.getLanguageCode(), shadowOf(webView).lastAdditionalHttpHeaders["Accept-Language"])
        assertTrue(webView.settings.userAgentString.endsWith(" dvtapp-android/1.3.3.0"))
        assertTrue(activity.visible(R.id.back_icon_view) && activity.visible(R.id.refresh_view))
        assertFalse(webView.follow("https://web.example.com/next"))
        assertFalse(webView.follow("dvt://no/such"))

        // The url parameter is percent-encoded, with %2F for '/'. Configurations.getWebUrl
        // resolves the relative path. header_flags=16 gives the next screen a title without a back
        // icon.
        assertTrue(webView.follow("dvt://web/navigate?url=%2Fhome&header_flags=16"))
        val navigate = activity.started()
        assertEquals(Configurations.getWebUrl("/home"), navigate.dataString)
        val next = Robolectric.buildActivity(WebActivity::class.java, navigate).setup().get()
        assertEquals(navigate.dataString, shadowOf(next.pageWebView()).lastLoadedUrl)
        assertTrue(next.visible(R.id.title_view) && !next.visible(R.id.back_icon_view))

        webView.follow("dvt://web/browse?url=https%3A%2F%2Fexample.org%2Fdoc")
        // browse hands the decoded address to another app through ACTION_VIEW.
        activity.started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.org/doc", it.dataString) }

        webView.follow("dvt://video/streaming?url=rtmp%3A%2F%2Fcam&position_id=1001")
        activity.started().let {
            assertEquals(VideoStreamingActivity::class.java.name, it.component!!.className)
            assertEquals("1001", it.getStringExtra("position_id"))
        }

        webView.follow("dvt://qrscanner")
        // getBooleanExtra defaults to true here, so the check passes only if the scanner is
        // started with the extra set to false.
        assertFalse(activity.started().getBooleanExtra("callback_with_result", true))
        webView.follow("dvt://qrdemand")
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(QRScanActivity::class.java.name, scan.component!!.className)
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("result", "a\"b"))
        // The result is placed inside a double-quoted JavaScript argument, so the quote in a"b
        // comes out escaped with a backslash.
        assertEquals("window.dvt_core.responsedQRDemand(\"a\\\"b\")", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun screenCommandsChangeTheScreen() {
        val language = LocaleManager.language
        val activity = web()
        val webView = activity.pageWebView()
        val titleBar = activity.findViewById<View>(R.id.title_bar)

        // %23 is '#', so the background becomes #ff0000. is_dark=true turns the title text black.
        webView.follow("dvt://ui/statusbar?background=%23ff0000&is_dark=true")
        assertEquals(Color.RED, activity.window.statusBarColor)
        assertEquals(Color.RED, (titleBar.background as ColorDrawable).color)
        assertEquals(Color.BLACK, activity.findViewById<TextView>(R.id.title_view).currentTextColor)
        // A colour the command cannot parse is still consumed, and the bar stays red.
        assertTrue(webView.follow("dvt://ui/statusbar?background=beige"))
        assertEquals(Color.RED, activity.window.statusBarColor)

        webView.follow("dvt://ui/scr_ori?ori=landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // Hex flags are accepted too. 0x1 leaves only the refresh icon, and 0 hides the whole
        // title bar.
        webView.follow("dvt://header_buttons?header_flags=0x1")
        assertTrue(activity.visible(R.id.refresh_view) && !activity.visible(R.id.back_icon_view) && !activity.visible(R.id.title_view))
        webView.follow("dvt://header_buttons?header_flags=0")
        assertEquals(View.GONE, titleBar.visibility)

        // en_US is stored as the language en. LocaleManager.language is shared state, so the
        // earlier value is put back afterwards.
        webView.follow("dvt://ui/setlang?lang=en_US")
        assertEquals("en", LocaleManager.language)
        assertEquals("en", LocaleManager.getCurrentLanguage(activity))
        LocaleManager.updateLanguage(activity, language)

        // back calls goBack while the WebView can go back, and finishes the screen once it cannot.
        shadowOf(webView).setCanGoBack(true)
        webView.follow("dvt://web/back")
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        webView.follow("dvt://web/back")
        assertTrue(activity.isFinishing)

        web().let { it.pageWebView().follow("dvt://web/close"); assertTrue(it.isFinishing) }
    }

    @Test
    fun tabPageCommandsDriveMainScreenAndLogout() {
        // A token is set so MainActivity starts logged in.
        AuthManager.setToken("token-web")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val screen = MainScreen(activity)
        val webView = activity.pageWebView()

        // Back on a loaded tab page with no history: the page allows it, so the task goes back.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        // Back first asks the loaded page through JavaScript. Answering that callback with true
        // lets the task move to the background.
        activity.onBackPressed()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        // The tab bar hides. The alert badge, tab index 1, then shows 5, and alerts switches the
        // pager to that tab.
        webView.follow("dvt://ui/tabs?display=false")
        assertEquals(View.GONE, screen.bar.visibility)
        webView.follow("dvt://setnotifaction?id=alert&count=5")
        assertEquals(5, screen.dot(1).count)
        webView.follow("dvt://alerts")
        assertEquals(1, screen.pager.currentItem)

        // Logout clears the token and opens login.
        webView.follow("dvt://user/logout")
        assertNull(AuthManager.token)
        assertEquals(LoginActivity::class.java.name, activity.started().component!!.className)
        // Its sticky tab events end with the screen, as in the app.
        controller.destroy()
    }

    @Test
    fun bioauthSendsVerCodeAfterFingerprint() {
        // The backend issues the verification code the page receives. finally stops the server
        // even when an assert fails.
        val server = Backend.start()
        try {
            AuthManager.setToken(Backend.loginToken())
            val activity = web()
            val webView = activity.pageWebView()
            webView.follow("dvt://user/bioauth?code_id=bio-1")
            // The biometric prompt starts only after asynchronous work, hence the wait.
            waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val prompt = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(BiometricActivity::class.java.name, prompt.component!!.className)
            shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent())
            // A successful prompt gives the page true and the code the backend stored for code_id
            // bio-1.
            assertEquals("window.dvt_core.biometricAuthResult(true, \"${server.verCodes["bio-1"]}\")",
                shadowOf(webView).lastEvaluatedJavascript)
        } finally {
            server.stop()
        }
    }

    @Test
    fun progressFailureRetryRefreshAndFileChooser() {
        val activity = web()
        val webView = activity.pageWebView()
        val shadow = shadowOf(webView)
        val progress = activity.findViewById<ProgressBar>(R.id.progress_bar)

        shadow.webChromeClient.onProgressChanged(webView, 42)
        assertEquals(42, progress.progress)
        // A main-frame host-lookup error followed by onPageFinished must leave the failure layout
        // up and the progress bar hidden.
        shadow.webViewClient.onReceivedError(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(page)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no host"
        })
        shadow.webViewClient.onPageFinished(webView, page)
        assertTrue(activity.visible(R.id.failure_layout) && !activity.visible(R.id.progress_bar))
        // Finishing a page also pushes the current language code into it.
        assertEquals("window.dvt_core.changeLang(\"${LocaleManager.getLanguageCode()}\")", shadow.lastEvaluatedJavascript)

        activity.findViewById<View>(R.id.retry_loading_button).performClick()
        assertTrue(!activity.visible(R.id.failure_layout) && activity.visible(R.id.progress_bar))
        // Retry reloads the page once and swaps the failure layout back for the progress bar.
        assertEquals(1, shadow.reloadInvocations)

        webView.loadUrl("https://web.example.com/other")
        // Refresh must load the WebView's current URL again, with the Accept-Language header.
        activity.findViewById<View>(R.id.refresh_view).performClick()
        assertEquals("https://web.example.com/other", shadow.lastLoadedUrl)
        assertEquals(LocaleManager.getLanguageCode(), shadow.lastAdditionalHttpHeaders["Accept-Language"])

        var picked: Array<Uri>? = null
        // Returning true takes charge of the callback. The chosen Uri comes back in a one-element
        // array once the chooser answers.
        assertTrue(shadow.webChromeClient.onShowFileChooser(webView, ValueCallback { picked = it },
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            }))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The page's file request is wrapped in a system chooser started for a result.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(listOf(Uri.parse("content://media/1")), picked?.toList())
    }
}
