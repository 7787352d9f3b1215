/*
 * Drives QRScanActivity with camera frames and an album image, and checks where each scan leads. A
 * link opens WebActivity. Other text offers a copy dialog. A caller asking for a result gets the
 * text back percent-encoded. start sets the camera permission and answers the activity's own
 * request, so every test begins after that exchange. show turns a matrix from qr into a frame of
 * the same 240-pixel size.
 */
package com.zaldabex.cpd.qr

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.QRScanActivity
import com.zaldabex.cpd.activity.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO

/** QR scan through QRScanActivity with the camera view stand-in. */
@RunWith(RobolectricTestRunner::class)
class QRScanTest {

    /**
     * Its shadow holds the permission grants and records the activities started from any screen.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The size matches the frame that show builds, so cell (x, y) becomes luminance byte x +
     * 240·y.
     */
    private fun qr(text: String): BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)

    /** Starts the scanner as the app does and answers its camera permission request. */
    private fun start(withResult: Boolean, grant: Boolean = true): QRScanActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // True sends the scan text back as the activity's result. False lets the activity act on
        // the text itself, as the first test shows.
        val intent = Intent(app, QRScanActivity::class.java).putExtra("callback_with_result", withResult)
        val activity = Robolectric.buildActivity(QRScanActivity::class.java, intent).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // The request made during setup is echoed back with its own code and permissions. 0 and -1
        // are PackageManager's granted and denied values.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (grant) 0 else -1))
        return activity
    }

    /** The camera's NV21 preview frame showing the given luminance matrix (black modules on white). */
    private fun ZXingView.show(m: BitMatrix?) {
        // An NV21 frame is a 240×240 luminance plane (57,600 bytes) followed by a half-size chroma
        // plane (28,800 bytes), which is 240·360 bytes in all. Chroma 128 carries no colour.
        // Luminance is 0 for a set module and 255 otherwise, so i = 241 reads m[1, 1]. A null
        // matrix gives an all-black frame.
        val data = ByteArray(240 * 360) { i -> if (i >= 240 * 240) 128.toByte() else if (m == null || m[i % 240, i / 240]) 0 else 255.toByte() }
        onPreviewFrame(data, 240, 240)
    }

    private fun scanView(activity: Activity): ZXingView {
        val root = activity.findViewById<ViewGroup>(R.id.scan_root)
        // The cast throws if the first child is not the scanner, as happens when the camera was
        // denied.
        return root.getChildAt(0) as ZXingView
    }

    @Test
    fun scannedLinkOpensWebPageAndTextIsCopied() {
        val activity = start(withResult = false)
        val scanner = scanView(activity)

        scanner.show(qr("https://example.com/device?id=7"))
        // Runs what the scan posted to the main looper before the started intent is read.
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component?.className)
        assertEquals("https://example.com/device?id=7", started.dataString)

        scanner.show(qr("SN-0042 serial"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("SN-0042 serial", shadowOf(dialog).message.toString())
        // Confirming copies the text to the clipboard and finishes the scanner.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("SN-0042 serial", clip.getItemAt(0).text.toString())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun askingPageGetsEncodedResult() {
        val activity = start(withResult = true)
        scanView(activity).show(qr("a b&c=ü"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Uri.encode keeps only unreserved characters, so the text becomes a%20b%26c%3D%C3%BC,
        // with ü as its two UTF-8 bytes.
        assertEquals(Uri.encode("a b&c=ü"), shadowOf(activity).resultIntent.getStringExtra("result"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun darkFrameShowsFlashlightToggle() {
        val activity = start(withResult = false)
        val root = activity.findViewById<ViewGroup>(R.id.flashlight_root)
        assertEquals(ViewGroup.GONE, root.visibility)
        // An all-black frame is what brings the flashlight control into view. Each tap then swaps
        // the icon between on and off.
        scanView(activity).show(null)
        assertEquals(ViewGroup.VISIBLE, root.visibility)
        root.performClick()
        val icon = activity.findViewById<ImageView>(R.id.flashlight_image)
        assertEquals(R.drawable.ic_flashlight_on, shadowOf(icon.drawable).createdFromResId)
        root.performClick()
        assertEquals(R.drawable.ic_flashlight_off, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    @Config(shadows = [OffsetKeepingBitmapFactory::class])
    fun albumImageIsDecoded() {
        val m = qr("https://example.com/album")
        val image = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        // Set modules are black and the rest white, the same picture the camera frames carry,
        // saved as a PNG in the cache.
        for (x in 0 until m.width) for (y in 0 until m.height) image.setRGB(x, y, if (m[x, y]) 0 else 0xffffff)
        val file = File(app.cacheDir, "qr.png").also { ImageIO.write(image, "png", it) }

        val activity = start(withResult = true)
        activity.findViewById<TextView>(R.id.album_view).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        // The result may come after work on another thread. So the loop polls wall-clock time for
        // up to ten seconds, idling the main looper between short sleeps.
        val end = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        // Uri.encode turns each ':' and '/' of the decoded link into %3A and %2F.
        assertEquals("https%3A%2F%2Fexample.com%2Falbum", shadowOf(activity).resultIntent.getStringExtra("result"))
        // lastFd being set shows the decode went through the descriptor. Its being no longer valid
        // shows the loader closed it afterwards.
        assertFalse(OffsetKeepingBitmapFactory.lastFd!!.valid())
    }

    @Test
    fun deniedCameraOffersSettings() {
        val activity = start(withResult = false, grant = false)
        assertFalse(activity.findViewById<ViewGroup>(R.id.scan_root).getChildAt(0) is ZXingView)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:" + app.packageName, started.dataString)
    }
}

/**
 * The platform's BitmapFactory leaves a descriptor's offset where it was, so BitmapLoader can read the bounds
 * and then the pixels from one descriptor; Robolectric's legacy one moves it. This reads without moving it.
 */
@Suppress("ACCIDENTAL_OVERRIDE")
@Implements(BitmapFactory::class)
class OffsetKeepingBitmapFactory : ShadowBitmapFactory() {
    companion object {
        /** The descriptor last decoded from, to see that the loader closed it. */
        var lastFd: FileDescriptor? = null

        @JvmStatic
        @Implementation
        fun decodeFileDescriptor(fd: FileDescriptor, padding: Rect?, opts: BitmapFactory.Options?): Bitmap? {
            lastFd = fd
            // Closing this stream would close fd as well. So it is left open, and only the
            // loader's own close can make lastFd invalid.
            val channel = FileInputStream(fd).channel
            // Reads from the current offset to the end with a positional read. A positional read
            // leaves the descriptor's offset unchanged, so a later decode of the same descriptor
            // sees the same bytes.
            val bytes = ByteBuffer.allocate((channel.size() - channel.position()).toInt())
            channel.read(bytes, channel.position())
            // The copied bytes are decoded as a stream with the caller's padding and options.
            return BitmapFactory.decodeStream(ByteArrayInputStream(bytes.array()), padding, opts)
        }
    }
}
