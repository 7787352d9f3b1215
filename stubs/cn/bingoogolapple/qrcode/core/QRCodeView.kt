// Stand-in for the QR scanner library's camera view (not served). The camera is a device: this view
// opens none. Preview frames (NV21, as the camera delivers them) come in through onPreviewFrame; while
// spotting, their brightness and decoded text reach the delegate as the real camera view's would.
package cn.bingoogolapple.qrcode.core

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout

abstract class QRCodeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface Delegate {
        fun onScanQRCodeSuccess(result: String?)

        fun onCameraAmbientBrightnessChanged(isDark: Boolean)

        fun onScanQRCodeOpenCameraError()
    }

    val scanBoxView = ScanBoxView(context)
    private var delegate: Delegate? = null
    private var spotting = false
    private var dark = false

    init {
        scanBoxView.visibility = GONE
        addView(scanBoxView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    /** Shows the scan box. */
    fun showScanRect() {
        scanBoxView.visibility = VISIBLE
    }

    /** Stops the camera: frames are no longer looked at. */
    fun stopCamera() {
        spotting = false
    }

    /** Starts the camera and spotting. */
    fun startSpot() {
        // Only sets the flag: unlike the library's view, no camera opens, so frames come only
        // through onPreviewFrame and onScanQRCodeOpenCameraError is never called.
        spotting = true
    }

    /** Turns the flashlight on; the stand-in has no torch. */
    fun openFlashlight() {
    }

    /** Turns the flashlight off; the stand-in has no torch. */
    fun closeFlashlight() {
    }

    /** Releases the view. */
    fun onDestroy() {
        stopCamera()
        delegate = null
    }

    /** A camera preview frame in NV21. */
    fun onPreviewFrame(data: ByteArray, width: Int, height: Int) {
        if (!spotting) return
        var sum = 0L
        for (i in 0 until width * height) {
            sum += data[i].toInt() and 0xff
        }
        val isDark = sum / (width * height) < 60
        if (isDark != dark) {
            dark = isDark
            delegate?.onCameraAmbientBrightnessChanged(isDark)
        }
        processData(data, width, height)?.let { delegate?.onScanQRCodeSuccess(it) }
    }

    protected abstract fun processData(data: ByteArray, width: Int, height: Int): String?
}
