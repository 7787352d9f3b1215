/*
 * Shows a web page in a WebView inside a fragment and turns the page's calls, which arrive through
 * the web client, chrome client, view model and title bar, into native actions such as navigation,
 * status bar styling, QR scanning, file picking, language change and logout. onCreateView builds a
 * new web view whose clients call back into this fragment. onViewCreated then picks the URL from
 * saved state or arguments, loads it, restores the header flags and isolate mode, and styles the
 * title bar. Results from the QR scanner and file chooser come back through onActivityResult and
 * go to the page as JavaScript.
 */
package com.zaldabex.cpd.login

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.QRScanActivity
import com.zaldabex.cpd.activity.WebActivity
import com.zaldabex.cpd.device.IntentFactory
import com.zaldabex.cpd.device.isPad
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.streaming.VideoStreamingActivity
import com.zaldabex.cpd.helper.EventPoster
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.LocaleManager
import com.zaldabex.cpd.helper.SdkCallback
import com.zaldabex.cpd.helper.UriHandler
import com.zaldabex.cpd.helper.buildWindowCall
import com.zaldabex.cpd.view.DialogView
import com.zaldabex.cpd.viewmodel.WebPageViewModel
import com.zaldabex.cpd.web.DvtWebView
import com.zaldabex.cpd.web.DvtWebViewClient
import com.zaldabex.cpd.web.FileChooserChromeClient
import com.zaldabex.cpd.web.WebViewManager
import com.zaldabex.cpd.web.loadDvtUrl
import com.zaldabex.cpd.widget.CommonTitleBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One instance takes callbacks from the web client, chrome client, view model and title bar.
 * Delegating to MainScope gives launch on the main thread, which onPageFinished uses for the
 * delayed title update.
 */
open class BaseWebFragment : StatusBarFragment(), DialogView, SdkCallback, FileChooserChromeClient.ChromeListener,
    CommonTitleBar.TitleBarListener,
    CoroutineScope by MainScope() {

    companion object {
        const val ARGUMENT_URI = "argument_uri"
        const val ARGUMENT_HEADER_FLAG = "argument_header_flags"
        const val ARGUMENT_ISOLATE_FLAG = "argument_isolate"

        @JvmStatic
        fun createArguments(url: String, headerFlags: Int, isolate: Boolean): Bundle {
            val bundle = Bundle()
            bundle.putString(ARGUMENT_URI, url)
            bundle.putInt(ARGUMENT_HEADER_FLAG, headerFlags)
            bundle.putBoolean(ARGUMENT_ISOLATE_FLAG, isolate)
            return bundle
        }

        /**
         * onNavigate does not call this; it builds the fragment by class name from createArguments
         * instead.
         */
        fun newInstance(url: String, headerFlags: Int, isolate: Boolean): BaseWebFragment {
            val fragment = BaseWebFragment()
            fragment.arguments = createArguments(url, headerFlags, isolate)
            return fragment
        }
    }

    /**
     * Set in onCreate with its listener pointing at this fragment; handleQrResult reaches the page
     * through that listener.
     */
    protected var viewModel: WebPageViewModel? = null
    /**
     * Replaced on every onCreateView and set to null in onDestroy, so every use is null-safe and
     * does nothing when there is no view.
     */
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null

    internal var titleBar: CommonTitleBar? = null

    private var failureLayout: View? = null

    private var webViewContainer: ViewGroup? = null
    private var webViewClient: DvtWebViewClient? = null
    private var webChromeClient: FileChooserChromeClient? = null

    /**
     * Held from onFileChooser until the result for request code 300 arrives in onActivityResult.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Only assigned in onViewCreated and never updated on navigation, so a view rebuilt from the
     * back stack without a saved bundle reloads the URL first loaded.
     */
    private var url: String? = null
    private var headerFlags: Int = 0
    /**
     * True for pages opened by onNavigate as pushed fragments; it changes how onClose behaves and
     * makes onStatusBar ask for a transparent status bar.
     */
    private var isolate: Boolean = false

    /**
     * Passed as the last argument to updateVisibility whenever the header flags are non-zero;
     * subclasses override it to show the back button.
     */
    open fun shouldShowBackButton(): Boolean {
        return false
    }

    /***********************
     ** Lifecycle         **
     ***********************/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model comes back after a configuration change;
        // the listener is set again so it points at the current fragment instance.
        viewModel = ViewModelProviders.of(this).get(WebPageViewModel::class.java)
        viewModel?.listener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // context!! throws if the fragment is not attached.
        val view = LayoutInflater.from(context!!).inflate(R.layout.fragment_web, container, false)
        progressBar = view.findViewById(R.id.progress_bar)

        failureLayout = view.findViewById(R.id.failure_layout)
        // Retry swaps the failure layout for the progress bar; the progress bar stays visible
        // until onPageFinished hides it.
        failureLayout?.findViewById<View>(R.id.retry_loading_button)?.setOnClickListener {
            progressBar?.setVisible(true, true)
            failureLayout?.setVisible(false, true)
            webView?.reload()
        }

        titleBar = view.findViewById(R.id.title_bar)
        titleBar?.addListener(this)

        webViewContainer = view.findViewById(R.id.webview_container)

        // The page listener and the URI handler both lead back to this fragment.
        webViewClient = DvtWebViewClient().apply {
            pageListener = this@BaseWebFragment
            uriHandler = UriHandler(this@BaseWebFragment)
        }
        webChromeClient = FileChooserChromeClient().apply {
            listener = this@BaseWebFragment
        }

        // Remote inspection of page content is open only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(context!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        // A view created again (back from the back stack) replaces the old web view, which is released.
        webView?.destroy()
        webView = DvtWebView(context!!, null).apply {
            setWebViewClient(this@BaseWebFragment.webViewClient)
            setWebChromeClient(this@BaseWebFragment.webChromeClient)
        }
        // Shared settings are applied here, before onViewCreated loads any URL.
        WebViewManager.configure(webView)
        if (FileLogger.isEnabled()) {
            FileLogger.debug("BaseWebFragment", "initialize web view: ua is ${webView?.settings?.userAgentString}")
        }

        // Looks up the same container that webViewContainer holds and fills it with the web view.
        view.findViewById<ViewGroup>(R.id.webview_container).addView(webView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ))
        return view
    }

    override fun onDestroy() {
        // Destroys the web view and detaches it from its parent, then nulls the field so later
        // page callbacks find no web view.
        webView?.let {
            it.destroy()
            if (it.parent != null) (it.parent as? ViewGroup)?.removeView(it)
            webView = null
            FileLogger.error("BaseWebFragment", "destroy web view")
        }
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(ARGUMENT_URI)
            if (FileLogger.isEnabled()) {
                FileLogger.debug("BaseWebFragment", "onViewCreated, found url from savedInstanceState: $url")
            }
        }
        // Reached without saved state, or when the saved bundle had no URL because the web view
        // had none at save time.
        if (url == null) {
            url = arguments?.getString(ARGUMENT_URI)
        }
        url?.let {
            if (FileLogger.isEnabled()) {
                FileLogger.debug("BaseWebFragment", "loading uri: $it")
            }
            webView?.loadDvtUrl(it)
        }

        // Saved state wins only when it holds the key; onSaveInstanceState skips it when the web
        // view had no URL, and the arguments are read then.
        headerFlags = savedInstanceState?.takeIf { it.containsKey(ARGUMENT_HEADER_FLAG) }?.getInt(ARGUMENT_HEADER_FLAG)
                ?: arguments?.getInt(ARGUMENT_HEADER_FLAG) ?: 0
        // Like the header flags, a saved bundle without the key falls back to the arguments.
        isolate = if (savedInstanceState?.containsKey(ARGUMENT_ISOLATE_FLAG) == true) {
            savedInstanceState.getBoolean(ARGUMENT_ISOLATE_FLAG, false)
        } else {
            arguments?.getBoolean(ARGUMENT_ISOLATE_FLAG, false) ?: false
        }

        if (FileLogger.isEnabled()) {
            FileLogger.debug("BaseWebFragment", "header flags: ${Integer.toString(headerFlags, 16)}")
        }

        // For example, flags 0x111 show the title bar with every option on, and 0 hides the bar.
        onHeaderButtons(headerFlags)
    }

    override fun onBiometricSucceeded(requestCode: Int) {
        super.onBiometricSucceeded(requestCode)
        viewModel?.handleBiometricAuth(true)
    }

    override fun onBiometricFailed(requestCode: Int) {
        super.onBiometricFailed(requestCode)
        viewModel?.handleBiometricAuth(false)
    }

    /***********************
     ** SDK callbacks     **
     ***********************/

    override fun onHeaderButtons(headerFlags: Int) {
        // The title bar is null until onCreateView has run, so early calls are ignored.
        if (titleBar == null) return
        // Bit 0x100 drives the first two arguments, 0x10 the third and 0x01 the fourth; for 0x110
        // the call gets true, true, true, false.
        if (headerFlags == 0) {
            titleBar!!.setVisible(false, true)
        } else {
            titleBar!!.setVisible(true, true)
            titleBar!!.updateVisibility(
                    headerFlags and 0x100 != 0,
                    headerFlags and 0x100 != 0,
                    headerFlags and 0x10 != 0,
                    headerFlags and 0x01 != 0,
                    shouldShowBackButton()
            )
        }
    }

    /**
     * The view model runs the coroutine flow for the given code id.
     */
    override fun onBioAuth(codeId: String) {
        viewModel?.handleBiometricAuthCoroutine(codeId)
    }

    /**
     * Unlike goBackInWebView, this does not ask the page first: it steps back in history or closes
     * when there is none.
     */
    override fun onGoBack() {
        val webView = this.webView ?: return
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            onClose()
        }
    }

    /**
     * The result string is passed to the callback unchanged; with no web view, the callback is
     * never called.
     */
    override fun evaluateJavascript(js: String, callback: (String) -> Unit) {
        this.webView?.evaluateJavascript(js) {
            if (FileLogger.isEnabled()) {
                FileLogger.debug("BaseWebFragment", "evaluateJavascript, ${js}, result is $it")
            }
            callback.invoke(it)
        }
    }

    override fun onClose() {
        // Inside MainActivity, closing an overlay page goes through its back handling, which pops
        // it, and closing a tab page sends the task back. In any other activity, closing finishes it.
        runWithActivity {
            if (this is MainActivity) {
                if (isolate) onBackPressed() else moveTaskToBack(true)
            } else {
                finish()
            }
        }
    }

    /***********************
     ** DVT Web callbacks **
     ***********************/

    override fun onTabSelect(tabId: String) {
        runWithMainActivity {
            EventPoster.postTabSelect(tabId)
        }
    }

    /**
     * Opens the URL outside the app through whatever activity handles ACTION_VIEW for it.
     */
    override fun onBrowse(url: String) {
        runWithActivity {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun onVideoStreaming(url: String, positionId: String) {
        runWithActivity {
            val intent = VideoStreamingActivity.createIntent(this, url, positionId)
            startActivity(intent)
        }
    }

    override fun onNavigate(url: String, headerFlags: Int) {
        runWithActivity {
            // On a tablet inside MainActivity, the page opens as a new isolated fragment, with the
            // given header flags. Otherwise it opens in a separate WebActivity.
            if (isPad() && this is MainActivity) {
                // The class is named so the host can build the fragment; isolate is always true
                // for pages pushed this way.
                val request = LaunchRequest(BaseWebFragment::class.java.name, createArguments(url, headerFlags, true))
                pushFragment(request)
            } else {
                // The header flags travel in the intent and the URL in its data.
                val intent = WebActivity.createIntent(this, headerFlags)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }
    }

    override fun onScanQrCode(withResult: Boolean) {
        runWithActivity {
            val intent = Intent(this, QRScanActivity::class.java)
            // The extra tells the scanner whether a result is expected; request code 500 is routed
            // to handleQrResult in onActivityResult.
            intent.putExtra("callback_with_result", withResult)
            if (withResult) {
                // Started from the fragment, not the activity, so the result comes back to this
                // fragment's onActivityResult.
                this@BaseWebFragment.startActivityForResult(intent, 500)
            } else {
                this@BaseWebFragment.startActivity(intent)
            }
        }
    }

    override fun onNotificationCount(id: String, count: Int) {
        runWithMainActivity {
            EventPoster.postNotification(id, count)
        }
    }

    override fun onTabsDisplay(display: Boolean) {
        runWithMainActivity {
            EventPoster.postTabsDisplay(display)
        }
    }

    /**
     * Hides the progress bar, sets the title from the web view 200 ms later, and tells the page
     * the app's current language code through changeLang.
     */
    override fun onPageFinished(title: String?) {
        progressBar?.setVisible(false, true)

        if (FileLogger.isEnabled()) {
            FileLogger.debug("BaseWebFragment", "setting title on load success $title")
        }

        launch {
            delay(200)
            // Reads the title after the delay; if the web view was destroyed in between, the title
            // becomes null.
            titleBar?.title = webView?.title
        }

        evaluateJavascript(buildWindowCall("changeLang(\"${LocaleManager.getLanguageCode()}\")")) { }
    }

    override fun onToken(token: String) {
    }

    /**
     * Applies a change only when the new value differs from both requestedOrientation and
     * supportedOrientationCode. For example, a portrait request while requestedOrientation is
     * already portrait does nothing.
     */
    override fun onScreenOrientation(portrait: Boolean) {
        runWithActivity {
            val newOrientation = if (portrait) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            if (requestedOrientation != newOrientation && supportedOrientationCode != newOrientation) {
                if (FileLogger.isEnabled()) {
                    FileLogger.debug("BaseActivity", "requestedOrientation: $newOrientation")
                }
                requestedOrientation = newOrientation
                supportedOrientationCode = newOrientation
            }
        }
    }

    fun onIdle() {
    }

    /**
     * Clears the session first, then opens the login screen from the host activity.
     */
    override fun onLogout() {
        runWithActivity {
            AuthManager.logout()
            AuthManager.openLogin(this, false)
        }
    }

    /**
     * The progress bar is left as it is; while this layout is visible, isBackBlocked lets the host
     * handle back.
     */
    override fun onLoadFailed() {
        failureLayout?.setVisible(true, true)
    }

    override fun onStatusBar(isDark: Boolean, color: Int) {
        runWithActivity {
            // The last argument asks for a transparent status bar when the fragment is transparent
            // or isolated.
            this@BaseWebFragment.applyStatusBar(isDark, color, true,
                    this@BaseWebFragment.transparent || this@BaseWebFragment.isolate)

            val titleBar = this@BaseWebFragment.titleBar ?: return@runWithActivity
            titleBar.setBackgroundColor(color)

            // A dark value of true gives black title and icons, and false gives white. The title
            // bar background always takes the given color.
            val contentColor = if (isDark) Color.BLACK else Color.WHITE
            titleBar.titleView.setTextColor(contentColor)
            titleBar.backIconView.imageTintList = ColorStateList.valueOf(contentColor)
            titleBar.closeIconView.imageTintList = ColorStateList.valueOf(contentColor)
            titleBar.refreshView.imageTintList = ColorStateList.valueOf(contentColor)
        }
    }

    /**
     * Saves the language and applies it to the activity; only MainActivity is recreated so its
     * screens redraw in the new language.
     */
    override fun onLanguage(language: String) {
        runWithActivity {
            LocaleManager.saveLanguage(language)
            LocaleManager.updateLanguage(this, language)
            if (this is MainActivity) {
                recreate()
            }
        }
    }

    override fun onProgress(percent: Float) {
        // The page reports a fraction: 0.42 becomes progress 42, and toInt truncates, so 0.429
        // also gives 42.
        progressBar?.progress = (percent * 100).toInt()
    }

    /**
     * Request code 300 pairs this launch with the file branch in onActivityResult.
     */
    override fun onFileChooser(filePathCallback: ValueCallback<Array<Uri>>?) {
        this.filePathCallback = filePathCallback

        val intent = IntentFactory.imageChooserIntent()
        try {
            startActivityForResult(intent, 300)
        } catch (e: Exception) {
            // No chooser: the page is answered with nothing so it can open the chooser again.
            filePathCallback?.onReceiveValue(null)
            this.filePathCallback = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (FileLogger.isEnabled()) {
            FileLogger.debug("BaseWebFragment", "onActivityResult, code: $requestCode")
        }
        // Results with other request codes are ignored here apart from the super call.
        when (requestCode) {
            300 -> {
                if (filePathCallback == null) return
                val uri = data?.data
                // A picked URI is sent as a one-element array and the stored callback is cleared;
                // with no URI, the page receives null.
                if (uri != null) {
                    filePathCallback!!.onReceiveValue(arrayOf(uri))
                    filePathCallback = null
                } else {
                    filePathCallback!!.onReceiveValue(null)
                }
            }
            500 -> {
                handleQrResult(resultCode, data)
            }
        }
    }

    private fun handleQrResult(resultCode: Int, data: Intent?) {
        // Nothing is sent unless the scan returned RESULT_OK with data.
        if (resultCode == Activity.RESULT_OK && data != null) {
            viewModel?.let { vm ->
                val result = data.getStringExtra("result")
                // The scanned text is escaped before it goes inside the double-quoted JavaScript
                // string.
                val js = buildWindowCall("responsedQRDemand(\"${escapeJsString(result.toString())}\")")
                // The listener is this fragment, set in onCreate, so this ends in
                // evaluateJavascript on the web view.
                vm.listener?.evaluateJavascript(js) { }
            }
        }
    }

    private fun escapeJsString(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\'' -> sb.append("\\'")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                else -> if (c < ' ' || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                    sb.append("\\u").append(Integer.toHexString(c.toInt()).padStart(4, '0'))
                } else {
                    sb.append(c)
                }
            }
        }
        return sb.toString()
    }

    /**
     * The web view is invalidated so it redraws under the changed status bar.
     */
    override fun setStatusBarTransparent() {
        super.setStatusBarTransparent()
        webView?.invalidate()
    }

    /**
     * While the page is loading or the failure layout is shown, back goes to the host. Otherwise
     * this fragment takes the back press and leaves the decision to the page.
     */
    override fun isBackBlocked(): Boolean {
        if (progressBar?.visibility == View.VISIBLE || failureLayout?.visibility == View.VISIBLE) return false
        goBackInWebView()
        return true
    }

    // asks the page first whether it allows going back
    private fun goBackInWebView() {
        // The page answers through evaluateJavascript. Only the answer true leads to going back in
        // history or closing; any other answer leaves the page as it is, even though the back
        // press was taken.
        evaluateJavascript(buildWindowCall("canGoBack()")) { result ->
            val webView = this.webView ?: return@evaluateJavascript
            if (result?.toLowerCase() == "true") {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else onClose()
            }
        }
    }

    /**
     * Shows the page's message as a toast with the given duration.
     */
    fun onMessage(message: String?, duration: Int) {
        showToast(message, duration)
    }

    /***********************
     ** Title bar handling**
     ***********************/

    override fun onBackClick() {
        // The title bar's back button goes through the same page check as a system back press.
        goBackInWebView()
    }

    override fun onCloseClick() {
        onClose()
    }

    /**
     * Loads the current URL again through loadDvtUrl instead of calling reload.
     */
    override fun onRefreshClick() {
        val url = this.webView?.url
        this.webView?.loadDvtUrl(url)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // All three values are saved only when the web view has a URL; otherwise onViewCreated
        // falls back to the arguments for each of them.
        webView?.url?.let {
            if (FileLogger.isEnabled()) {
                FileLogger.debug("BaseWebFragment", "onSaveInstanceState, web view url: $it")
            }
            outState.putString(ARGUMENT_URI, it)
            outState.putInt(ARGUMENT_HEADER_FLAG, headerFlags)
            outState.putBoolean(ARGUMENT_ISOLATE_FLAG, isolate)
        }
    }
}
