// Stand-in for the QR scanner library's decoder (not served): decodes with the ZXing core library.
package cn.bingoogolapple.qrcode.zxing

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

object QRCodeDecoder {

    internal val QR_HINTS: Map<DecodeHintType, Any> = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true)

    /** The text of the QR code in the bitmap, or null when none is found. */
    fun syncDecodeQRCode(bitmap: Bitmap): String? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels), QR_HINTS)
    }

    internal fun decode(source: LuminanceSource, hints: Map<DecodeHintType, Any>): String? =
            try {
                MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
            } catch (e: ReaderException) {
                null
            }
}
