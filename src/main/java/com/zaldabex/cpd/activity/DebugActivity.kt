/*
 * Shows the contents of the log file and lets the user send them by email. onCreate runs a
 * coroutine in the activity's MainScope that flushes the logger, reads the file and fills
 * debugTextView, and only then wires the email button. sendFeedbackEmail reads that same view as
 * the message body.
 */
package com.zaldabex.cpd.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.zaldabex.cpd.R
import com.zaldabex.cpd.device.startActivitySafely
import com.zaldabex.cpd.helper.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DebugActivity : BaseActivity(), CoroutineScope by MainScope() {

    companion object {

        // upper-cases the first letter of each word
        private fun String.toTitleCase(): String {

            if (TextUtils.isEmpty(this)) {
                return this
            }

            var capitalizeNext = true

            val phrase = StringBuilder()
            for (c in toCharArray()) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c))
                    capitalizeNext = false
                    continue
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true
                }
                phrase.append(c)
            }

            return phrase.toString()
        }

        fun sendFeedbackEmail(activity: DebugActivity) {

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@app.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Cpd for Android feedback " + run {

                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL

                // The check is case-sensitive. Manufacturer "foo" with model "foo bar" gives "Foo
                // Bar", while "foo" with "Bar 2" gives "Foo Bar 2".
                if (model.startsWith(manufacturer, false)) {
                    model.toTitleCase()
                } else {
                    manufacturer.toTitleCase() + " " + model
                }
            })
            intent.putExtra(Intent.EXTRA_TEXT, activity.findViewById<TextView>(R.id.debugTextView).text)
            activity.startActivitySafely(Intent.createChooser(intent, "feedback"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)

        // If the file is missing, the coroutine returns before the email button gets a click
        // listener.
        launch {

            FileLogger.flush()

            val file = FileLogger.getLogFile(this@DebugActivity)
            if (!file.exists()) {
                Toast.makeText(this@DebugActivity, "File not exists", Toast.LENGTH_LONG).show()
                return@launch
            }

            // The read runs off the main thread, and the view update after it resumes on the main
            // dispatcher.
            val text = withContext(Dispatchers.IO) { file.readText() }
            findViewById<TextView>(R.id.debugTextView).text = text

            findViewById<Button>(R.id.emailButton).setOnClickListener {
                sendFeedbackEmail(this@DebugActivity)
            }
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops a pending read from touching views of a destroyed activity.
        cancel()
        super.onDestroy()
    }
}
