// Stand-in for the QR scanner library's barcode type (not served): which codes the scan view looks for.
package cn.bingoogolapple.qrcode.core

enum class BarcodeType {
    /** QR codes only. */
    ONLY_QR_CODE
}
