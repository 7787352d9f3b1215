/*
 * Scans QR codes from the camera or from a picked image and acts on the decoded text.
 * onViewCreated wires the title bar, flashlight toggle and album button and inflates the scan view
 * without attaching it. onStart asks for camera permission; the permission callback attaches the
 * view and starts spotting once, and onStop stops the camera, detaches the view and resets the
 * flashlight. Picked images return through onActivityResult and are decoded off the main thread in
 * coroutines on the fragment's main scope. They feed the same onScanQRCodeSuccess as live scans,
 * which returns the encoded text to the caller or opens links and shows other text.
 */
package com.zaldabex.cpd.login

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.qrcode.core.BarcodeType
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.WebActivity
import com.zaldabex.cpd.device.IntentFactory
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.ScaledBitmapDecoder
import com.zaldabex.cpd.helper.ToastUtil
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.widget.CommonTitleBar
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QRScanFragment: BaseBiometricFragment(), QRCodeView.Delegate, CommonTitleBar.TitleBarListener, CoroutineScope {

    /**
     * Guards against adding the scan view twice. It is set only after a granted permission
     * attaches the view and cleared in onStop, so each start after a stop attaches again.
     */
    private var _cameraAttached = false
    private var _scanView: ZXingView? = null
    private var _flashlightRoot: View? = null
    private var _flashlight: TextView? = null
    private var _flashlightIcon: ImageView? = null
    /**
     * Tracks the light because the toggle flips it, and no state is read back from the scan view.
     */
    private var _flashlightOn = false

    /**
     * A main-dispatcher scope, so launched work resumes on the UI thread. onDestroy cancels it
     * through cancel().
     */
    private val scope = MainScope()

    /**
     * Delegating to scope makes this class's launch and cancel calls act on that scope.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val CAMERA = Manifest.permission.CAMERA

    private var _scanRoot: ViewGroup? = null
    private var _dialog: Dialog? = null

    /**
     * Chooses between handing the result back to the calling activity and handling it here. It
     * stays false when the fragment has no arguments.
     */
    private var _callbackWithResult = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleBar = view.findViewById<CommonTitleBar>(R.id.title_bar)
        titleBar.addListener(this)
        titleBar.title = Configurations.getString("scan_code")

        _callbackWithResult = arguments?.getBoolean("callback_with_result") ?: false

        _scanRoot = view.findViewById(R.id.scan_root)

        _flashlightRoot = view.findViewById(R.id.flashlight_root)
        _flashlight = view.findViewById(R.id.flashlight_text)
        _flashlightIcon = view.findViewById(R.id.flashlight_image)
        _flashlightRoot?.setOnClickListener {
            // The if expression's last value becomes the new flag. From off, the light opens, the
            // icon and text switch to their on state, and the flag becomes true.
            _flashlightOn = if (!_flashlightOn) {
                _scanView?.openFlashlight()
                _flashlightIcon?.setImageResource(R.drawable.ic_flashlight_on)
                _flashlight?.text = Configurations.getString("tap_turn_off")
                true
            } else {
                _scanView?.closeFlashlight()
                _flashlightIcon?.setImageResource(R.drawable.ic_flashlight_off)
                _flashlight?.text = Configurations.getString("tap_turn_on")
                false
            }
        }

        _flashlight?.text = Configurations.getString("tap_turn_on")
        applyStatusBar(false, Color.BLACK, force = true, updateSystemUI = true)

        view.findViewById<TextView>(R.id.album_view).also {
            it.text = Configurations.getString("album")
            it.setOnClickListener {
                openAlbum()
            }
        }

        // The scan root is passed only for layout params with attachToRoot false. The view is
        // added later, in the permission callback.
        _scanView = LayoutInflater.from(context).inflate(R.layout.layout_zxingview, _scanRoot, false) as ZXingView
        _scanView?.scanBoxView?.setQRCodeTipText(Configurations.getString("scan_code_prompt"))
        _scanView?.showScanRect()
        _scanView?.setDelegate(this)
        // Restricts decoding to QR codes, with no extra hints.
        _scanView?.setType(BarcodeType.ONLY_QR_CODE, null)
    }

    override fun onBackClick() {
        finishHostActivity()
    }

    override fun onCloseClick() {
        finishHostActivity()
    }

    override fun onStart() {
        super.onStart()
        // Requested on every start because onStop detaches the scan view. Code 100 must match the
        // branch in onRequestPermissionsResult.
        requestPermissions(arrayOf(CAMERA), 100)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> {
                // Reads the current permission state instead of grantResults, so the decision does
                // not depend on the arrays passed in.
                if (ContextCompat.checkSelfPermission(context!!, CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    if (!_cameraAttached) {
                        // Index 0 with MATCH_PARENT puts the scan view under the root's
                        // other children, filling it.
                        _scanRoot?.addView(_scanView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        _scanView?.startSpot()
                        _cameraAttached = true
                    }
                } else {
                    // On denial, a dialog offers this app's system details settings page. It is
                    // kept in _dialog so onDestroyView can cancel it.
                    runWithActivity {
                        _dialog = AlertDialog.Builder(this)
                                .setTitle(Configurations.getString("failure_access_camera"))
                                .setMessage(Configurations.getString("use_camera_prompt"))
                                .setPositiveButton(Configurations.getString("ok")) { dialog, _ ->
                                    dialog.dismiss()
                                    Intent().apply {
                                        action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        data = Uri.fromParts("package", this@runWithActivity.packageName, null)
                                    }.also {
                                        this@runWithActivity.startActivity(it)
                                    }
                                }.show()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Matches the code used by openAlbum.
            101 -> {
                try {
                    // When the picker returns no data, nothing is launched.
                    data?.data?.let {
                        launch{
                            // Loading the image runs on the IO dispatcher so the UI thread is not
                            // blocked. The coroutine then resumes on the main scope.
                            val bitmap = withContext(Dispatchers.IO) {
                                ScaledBitmapDecoder(context!!, 800).loadBitmap(it)
                            }
                            // A null bitmap ends the coroutine without decoding.
                            bitmap?.let {
                                if (FileLogger.isEnabled()) {
                                    FileLogger.info("QRScanFragment", "bitmap decoded: $it, ${it.width} x ${it.height}, ${Thread.currentThread()}")
                                }
                                // The decode also runs on IO, with ScanExceptionHandler added to
                                // that context.
                                val decoded = withContext(Dispatchers.IO + ScanExceptionHandler()) {
                                    QRCodeDecoder.syncDecodeQRCode(it)
                                }
                                // Back on the main thread, a null decode result reaches
                                // onScanQRCodeSuccess, which returns early.
                                onScanQRCodeSuccess(decoded)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            _scanView?.stopCamera()
            (_scanView?.parent as? ViewGroup)?.removeView(_scanView)
        } catch(e: Exception) {
        } finally {
            // Cleared in finally so that even if stopping or removing the view throws, the next
            // onStart will attach it again. The light went off with the camera, and so do its flag
            // and icon.
            _cameraAttached = false
            _flashlightOn = false
            _flashlightIcon?.setImageResource(R.drawable.ic_flashlight_off)
            _flashlight?.text = Configurations.getString("tap_turn_on")
        }
    }

    override fun onDestroy() {
        // Cancels pending album work before the scan view is destroyed, so no decode result
        // arrives after destruction.
        cancel()
        _scanView?.onDestroy()
        super.onDestroy()
    }

    override fun onScanQRCodeSuccess(result: String?) {
        if (FileLogger.isEnabled()) {
            FileLogger.info("QRScanFragment", "onScanQRCodeSuccess: $result")
        }
        // Null means no code was found, so there is no vibration and no action.
        if (result == null) {
           return
        }
        (activity?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(200L)

        if (_callbackWithResult) {
            // The text is URI-encoded before going into the "result" extra. For example, "a b"
            // becomes "a%20b".
            val encodedResult = Uri.encode(result)
            if (FileLogger.isEnabled()) {
                FileLogger.info("QRScanFragment", "sending callback: $encodedResult")
            }
            activity?.let {
                val intent = Intent().apply {
                    putExtra("result", encodedResult)
                }
                it.setResult(Activity.RESULT_OK, intent)
            }
            // The host finishes whether or not a result was set.
            activity?.finish()
        } else {
            if(result.startsWith("https://") || result.startsWith("http://")) {
                runWithActivity {
                    val intent = WebActivity.createIntent(this, 273).apply {
                        data = Uri.parse(result)
                    }
                    startActivity(intent)
                }
            } else {
                runWithActivity {
                    // Copy, close and cancel each finish the host activity, so the scanner closes
                    // once the dialog is dismissed.
                    AlertDialog.Builder(this)
                            .setMessage(result)
                            .setPositiveButton(Configurations.getString("copy")) { _, _ ->
                                if (result != null) {
                                    (getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
                                            .primaryClip = ClipData.newPlainText("", result)
                                }
                                ToastUtil.showText(this, Configurations.getString("copied"))
                                finish()
                            }
                            .setNegativeButton(Configurations.getString("close")) { _, _ -> finish() }
                            .setOnCancelListener {
                                finish()
                            }
                            .show()
                }
            }
        }
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        // The flashlight button is only ever shown here, never hidden, so it stays visible after
        // the first dark frame.
        if (isDark) {
            _flashlightRoot?.setVisible(true, true)
        }
    }

    override fun onScanQRCodeOpenCameraError() {
        FileLogger.warn("QRScanFragment", "onScanQRCodeOpenCameraError")
    }

    override fun onDestroyView() {
        // Cancels the permission dialog so it does not outlive the fragment's view.
        _dialog?.cancel()
        super.onDestroyView()
    }

    private fun openAlbum() {
        // Request code 101 routes the picked image to the matching branch of onActivityResult.
        startActivityForResult(IntentFactory.albumIntent(), 101)
    }

    /**
     * Built on AbstractCoroutineContextElement with the CoroutineExceptionHandler key, so it can
     * be combined with a dispatcher using + as in the album decode.
     */
    class ScanExceptionHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Exceptions are intentionally ignored.
        }
    }
}
