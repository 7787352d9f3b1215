/*
 * Starts BackendServer and points Backend at its port. It then launches whatever activity the
 * package's launch intent names and idles the main looper so posted work is done. Finally it walks
 * the window and any latest dialog for visible text before drawing both into one bitmap.
 */
package com.zaldabex.cpd

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zaldabex.cpd.config.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.backend.BackendServer
import java.io.File

/**
 * The README's start command, not a test (pom.xml leaves it out of `mvn test`): the backend stand-in on a
 * loopback port (-Dbackend.port, 0 = any free one), the app's private-cloud setting pointed at it, the
 * manifest's launcher activity started with the app; prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = BackendServer(Integer.getInteger("backend.port", 0)).start()
        Backend.point(server.port)
        println("backend stand-in on http://127.0.0.1:${server.port}")
        val app = RuntimeEnvironment.getApplication()
        // The activity comes from the manifest's launcher entry, so the run follows whichever one
        // the app declares; the !! stops the run if there is none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // Drains work posted during setup so that views and dialogs are settled before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        // Only the most recent dialog is captured, and the value is null when none was shown.
        val dialog = ShadowDialog.getLatestDialog()?.window?.decorView
        println("== ${type.simpleName}")
        printTexts(screen)
        dialog?.let { println("== dialog"); printTexts(it) }

        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        dialog?.let {
            // Centres the dialog by shifting half the size difference: a 1080x1920 screen with a
            // 900x600 dialog shifts by 90 and 660.
            canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
            it.draw(canvas)
        }
        // The path is relative to the working directory, and outputStream throws if the target
        // folder does not exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE skips its whole subtree, so hidden layouts print nothing.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
