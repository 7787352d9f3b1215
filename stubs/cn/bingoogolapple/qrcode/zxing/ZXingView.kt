// Stand-in for the QR scanner library's ZXing camera view (not served): decodes the preview frames with
// the ZXing core library.
package cn.bingoogolapple.qrcode.zxing

import android.content.Context
import android.util.AttributeSet
import cn.bingoogolapple.qrcode.core.BarcodeType
import cn.bingoogolapple.qrcode.core.QRCodeView
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource

class ZXingView(context: Context, attrs: AttributeSet?) : QRCodeView(context, attrs) {

    private var hints: Map<DecodeHintType, Any> = QRCodeDecoder.QR_HINTS

    /** Sets the codes looked for; the hints, when given, replace the type's. */
    fun setType(type: BarcodeType, hints: Map<DecodeHintType, Any>?) {
        // Given hints win for any type here; the library's view uses them only with its CUSTOM
        // type.
        this.hints = hints ?: when (type) {
            BarcodeType.ONLY_QR_CODE -> QRCodeDecoder.QR_HINTS
        }
    }

    override fun processData(data: ByteArray, width: Int, height: Int): String? =
            QRCodeDecoder.decode(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false), hints)
}
