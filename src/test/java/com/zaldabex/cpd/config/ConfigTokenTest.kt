/*
 * Runs requestConfigsCoroutine against a local BackendServer and checks three things: what it
 * leaves in Configurations and AuthManager, which requests reached the server, and which
 * LiveEventBus events it posted. The test class is its own LifecycleOwner so it can observe the
 * failure and logout keys. setUp resumes it, clears the shared ready flag and starts the server;
 * tearDown destroys it and stops the server. Each test logs in through Backend first, so the token
 * check meets a real session.
 */
package com.zaldabex.cpd.config

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.zaldabex.cpd.AuthManager
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.api.AppApiClient
import com.zaldabex.cpd.helper.requestConfigsCoroutine
import com.zaldabex.cpd.onMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.BackendServer

/** Configs and token through Retrofit against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConfigTokenTest : LifecycleOwner {

    /**
     * Gives the bus observers below an owner whose state this test controls.
     */
    private val lifecycle = LifecycleRegistry(this)
    override fun getLifecycle(): Lifecycle = lifecycle

    private lateinit var server: BackendServer
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // LiveData-style observers deliver only to an owner that is at least started, so the
        // registry is resumed before observing.
        lifecycle.markState(Lifecycle.State.RESUMED)
        listOf("SHOW_GLOBAL_FAILED_EVENT", "LOGOUT_EVENT").forEach { key ->
            LiveEventBus.get(key).observe(this, Observer { events.add(key) })
        }
        // Configurations is process-wide: make requestConfigsCoroutine fetch the configs again.
        Configurations::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(Configurations, false)
        server = Backend.start()
    }

    @After
    fun tearDown() {
        // DESTROYED removes this instance's observers from the process-wide bus.
        lifecycle.markState(Lifecycle.State.DESTROYED)
        server.stop()
    }


    @Test
    fun configsFetchedTokenVerifiedAndAccountRead() {
        val token = Backend.loginToken()
        AuthManager.setToken(token)

        onMain { requestConfigsCoroutine() }

        assertTrue(Configurations.isReady())
        assertEquals(server.port.toString(), Configurations.configuration.domains?.apiDomain?.port)
        assertEquals("Home", Configurations.configuration.strings?.enStrings?.get("home"))
        assertEquals("admin", AuthManager.user?.userName)
        // The first request is the login form post from Backend.loginToken and is dropped; the
        // config fetch must come before the token check.
        assertEquals(listOf("GET /v1/app/getconfig", "POST /v1/app/verifytoken"), server.requests.drop(1))
        // Empty means the fetch posted neither a global failure nor a logout.
        assertEquals(emptyList<String>(), events)

        val account = onMain { AppApiClient.getAccountInfo(token).await() }
        assertEquals("Demo Organization", account.organName)
    }

    @Test
    fun loggedOffTokenPostsLogout() {
        val token = Backend.loginToken()
        AuthManager.setToken(token)
        // Ends the session on the server while the app still holds its token, so the token check
        // that follows is refused.
        onMain { AppApiClient.logoff(token, AuthManager.appInstanceId) }

        onMain { requestConfigsCoroutine() }

        assertEquals(listOf("LOGOUT_EVENT"), events)
    }

    @Test
    fun serverDownPostsGlobalFailure() {
        AuthManager.setToken(Backend.loginToken())
        server.stop()

        onMain { requestConfigsCoroutine() }

        // A failed config request leaves ready false.
        assertFalse(Configurations.isReady())
        // Both the config request and the token check fail and report it.
        assertEquals(listOf("SHOW_GLOBAL_FAILED_EVENT", "SHOW_GLOBAL_FAILED_EVENT"), events)
    }
}
