/*
 * Robolectric tests that drive the cloud settings flow end to end, starting a fresh BackendServer
 * for each test. The failure screen's button opens CloudConfigActivity for a result, and that
 * result is delivered back by hand. The tests then check the saved cloud_configs file, the next
 * LoginActivity intent and the server's request log. failure, cloud and request are lateinit
 * fields set by openCloudSettings, so deliverResult and the field helpers work only after it has
 * run.
 */
package com.zaldabex.cpd.cloud

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.CloudConfigActivity
import com.zaldabex.cpd.activity.GlobalFailureActivity
import com.zaldabex.cpd.activity.LoginActivity
import com.zaldabex.cpd.api.AppApiClient
import com.zaldabex.cpd.config.Backend
import com.zaldabex.cpd.onMain
import com.zaldabex.cpd.waitFor
import com.zaldabex.cpd.widget.ComboView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer
import java.io.File

/** The cloud settings screen, opened from the failure screen's "set" button. */
@RunWith(RobolectricTestRunner::class)
class CloudConfigTest {

    private lateinit var server: BackendServer
    /**
     * The port as text, in the same form the port fields hold and the saved JSON stores; it is
     * valid only after setUp.
     */
    private val port get() = server.port.toString()
    /**
     * The file where the app keeps saved domains; the tests wait on it with waitFor instead of
     * reading it straight after a click.
     */
    private val saved get() = File(RuntimeEnvironment.getApplication().filesDir, "cloud_configs")
    private lateinit var failure: GlobalFailureActivity
    private lateinit var cloud: CloudConfigActivity
    private lateinit var request: Intent

    @Before
    fun setUp() {
        server = BackendServer().start()
    }

    @After
    fun tearDown() = server.stop()

    /** Taps "set" on the failure screen and opens the cloud settings from the intent it sent. */
    private fun openCloudSettings() {
        failure = buildActivity(GlobalFailureActivity::class.java).setup().get()
        failure.findViewById<View>(R.id.cloudConfigButton).performClick()
        // Robolectric records the startActivityForResult call instead of launching it, and the
        // recorded intent is reused to build the cloud screen and later to match its result.
        request = shadowOf(failure).nextStartedActivityForResult.intent
        cloud = buildActivity(CloudConfigActivity::class.java, request).setup().get()
    }

    /** Hands the cloud screen's result back to the failure screen, as the system does. */
    private fun deliverResult() = shadowOf(failure).receiveResult(request, shadowOf(cloud).resultCode, shadowOf(cloud).resultIntent)

    /**
     * Each domain layout holds its own url and port EditText, so the layout id picks which row.
     */
    private fun field(layout: Int, field: Int) = cloud.findViewById<ViewGroup>(layout).findViewById<EditText>(field)

    private fun enter(layout: Int, url: String, port: String) {
        field(layout, R.id.urlEditText).setText(url)
        field(layout, R.id.portEditText).setText(port)
    }

    private fun click(id: Int) = cloud.findViewById<View>(id).performClick()

    /**
     * Returns the drawable resource the field's background came from, which is how error marking
     * is read.
     */
    private fun background(layout: Int, field: Int) = shadowOf(field(layout, field).background).createdFromResId

    @Test
    fun privateCloudIsSavedAppliedAndOpensItsPage() {
        // With no saved domains the screen opens on the public cloud.
        Configurations.updateAlternateDomains(null)
        // With the saved domains cleared just before, the screen must start in public mode.
        openCloudSettings()
        assertEquals(View.GONE, cloud.findViewById<View>(R.id.privateSettingsLayout).visibility)
        // The list is public checked and private unchecked, in that order.
        assertEquals(listOf(true, false), listOf(R.id.publicCloudButton, R.id.privateCloudButton).map { cloud.findViewById<ComboView>(it).checked })
        click(R.id.privateCloudButton)
        assertEquals(View.VISIBLE, cloud.findViewById<View>(R.id.privateSettingsLayout).visibility)
        // All three domains get the loopback host without a scheme and the server's port.
        for (layout in listOf(R.id.webDomainLayout, R.id.apiDomainLayout, R.id.resDomainLayout)) {
            enter(layout, "127.0.0.1", port)
        }
        click(R.id.httpsSwitchLayout) // HTTPS is on by default; the stand-in speaks http
        click(R.id.confirmButton)

        // finish with RESULT_OK shows the input passed validation.
        assertTrue(cloud.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(cloud).resultCode)
        deliverResult()

        // Waits until the file exists and carries this server's port as a quoted string, because
        // the save completes after the result is handled.
        waitFor { saved.exists() && saved.readText().contains("\"port\":\"$port\"") }
        val next = shadowOf(failure).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The login intent carries a page built from the new domains. For port 5000 the api
        // parameter is http, the loopback host and :5000, and the plain http shows the switch took
        // effect.
        val page = Uri.parse(next.getStringExtra("url_to_override"))
        assertEquals("/cloudset", page.path)
        assertEquals("http://127.0.0.1:$port", page.getQueryParameter("api"))
        // The API client now talks to the private cloud.
        onMain { AppApiClient.getConfig().await() }
        // The server logged the config call, so the client was rebuilt on the private api domain.
        assertTrue(server.requests.contains("GET /v1/app/getconfig"))
    }

    @Test
    fun badInputIsMarkedAndPublicCloudClearsSavedDomains() {
        // Pointing Backend at this server leaves a saved file, and the screen should open from it
        // in private mode.
        Backend.point(server.port)
        waitFor { saved.exists() }
        openCloudSettings()
        // Saved domains open the screen on the private cloud with their values.
        assertEquals(View.VISIBLE, cloud.findViewById<View>(R.id.privateSettingsLayout).visibility)
        assertEquals(port, field(R.id.apiDomainLayout, R.id.portEditText).text.toString())

        // Three faults at once: a url that includes a scheme, an empty url and an empty port.
        enter(R.id.webDomainLayout, "http://127.0.0.1", port)
        enter(R.id.apiDomainLayout, "", port)
        enter(R.id.resDomainLayout, "127.0.0.1", "")
        click(R.id.confirmButton)

        assertFalse(cloud.isFinishing)
        // Only the faulty fields switch to the error background, and their valid neighbours keep
        // the normal one.
        assertEquals(R.drawable.input_background_error, background(R.id.webDomainLayout, R.id.urlEditText))
        assertEquals(R.drawable.input_background, background(R.id.webDomainLayout, R.id.portEditText))
        assertEquals(R.drawable.input_background_error, background(R.id.apiDomainLayout, R.id.urlEditText))
        assertEquals(R.drawable.input_background, background(R.id.resDomainLayout, R.id.urlEditText))
        assertEquals(R.drawable.input_background_error, background(R.id.resDomainLayout, R.id.portEditText))
        // An empty port alone keeps the screen open too.
        enter(R.id.webDomainLayout, "127.0.0.1", port)
        enter(R.id.apiDomainLayout, "127.0.0.1", port)
        // Web and api are now valid but res still has no port, so confirm still refuses.
        click(R.id.confirmButton)
        assertFalse(cloud.isFinishing)

        // Switching to public hides the private fields, so their invalid values no longer block
        // confirm.
        click(R.id.publicCloudButton)
        assertEquals(View.GONE, cloud.findViewById<View>(R.id.privateSettingsLayout).visibility)
        click(R.id.confirmButton)
        assertTrue(cloud.isFinishing)
        // 0 is what the result carries for the public choice; -1 would mean the extra is missing.
        assertEquals(0, shadowOf(cloud).resultIntent.getIntExtra("key_cloud_type", -1))
        deliverResult()

        // Choosing public deletes the saved file rather than rewriting it.
        waitFor { !saved.exists() }
        val next = shadowOf(failure).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // With no page override, login opens its default page.
        assertNull(next.getStringExtra("url_to_override"))
    }
}
