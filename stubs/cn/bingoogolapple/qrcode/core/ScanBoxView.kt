// Stand-in for the QR scanner library's scan box (not served): shows the tip text over the camera view.
package cn.bingoogolapple.qrcode.core

import android.content.Context
import android.graphics.Color
import android.widget.TextView

/**
 * Only shows text; the library's scan box draws a frame.
 */
class ScanBoxView(context: Context) : TextView(context) {
    init {
        setTextColor(Color.WHITE)
    }

    fun setQRCodeTipText(tipText: String?) {
        text = tipText
    }
}
