/*
 * Starts a BackendServer on a free loopback port and points the app's web, api and resource
 * domains at it, so the app's own URL building reaches that server. loginToken builds the login
 * URL from the current web domain, so start or point must run before it. It posts the login form
 * and takes the session token from the redirect the server answers with.
 */
package com.zaldabex.cpd.config

import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.entity.DvtDomain
import com.zaldabex.cpd.entity.DvtDomains
import stub.backend.BackendServer
import java.net.HttpURLConnection
import java.net.URL

/** Test helper: the backend stand-in on a free loopback port, with the app pointed at it. */
object Backend {

    /** Starts a stand-in and applies it as the app's private-cloud domains (web, api and resource). */
    fun start(): BackendServer = BackendServer().start().also { point(it.port) }

    /** Points the app at 127.0.0.1:port through Configurations.updateAlternateDomains, as the cloud settings do. */
    fun point(port: Int) {
        val domain = DvtDomain("http", "127.0.0.1", port.toString())
        Configurations.updateAlternateDomains(DvtDomains(domain, domain, domain))
    }

    /**
     * Submits the login form of the page the app opens (configured login uri on the current web
     * domain) and returns the token from its `dvt://user/login?token=…` redirect.
     */
    fun loginToken(user: String = "admin", password: String = "admin123"): String {
        val url = Configurations.getWebUrl(Configurations.configuration.getLoginPath()?.url)
        val connection = URL(url).openConnection() as HttpURLConnection
        // The token is only in the Location header of the redirect itself, so the redirect must
        // not be followed.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("username=$user&password=$password".toByteArray()) }
        // A missing Location means the login was not answered with a redirect, so the call throws
        // IllegalStateException naming the status code.
        val location = connection.getHeaderField("Location") ?: error("login refused: ${connection.responseCode}")
        // Everything after the first token= is taken, so a Location ending in ?token=abc gives
        // abc; a Location without token= comes back whole.
        return location.substringAfter("token=")
    }
}
