/*
 * Turns the result of a cloud choice into a cloud type and a domain set. It then sends the user
 * either to the normal login or to a cloudset page shown in LoginActivity. That page URL carries
 * the alternate domains from Configurations as web, api and res query parameters.
 */
package com.zaldabex.cpd

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zaldabex.cpd.activity.LoginActivity
import com.zaldabex.cpd.entity.DvtDomains
import com.google.gson.Gson

object CloudConfigHelper {

    fun parseDomains(data: Intent): Pair<Int, DvtDomains?> {
        // A missing extra and an explicit 0 both give cloud type 0, which openCloudOrLogin treats
        // as the default login.
        val cloudType = if (data.hasExtra("key_cloud_type")) {
            data.getIntExtra("key_cloud_type", 0)
        } else 0

        val domainsJson = data.getStringExtra("key_domains")
        val domains = if (domainsJson != null && domainsJson.isNotEmpty()) {
            Gson().fromJson(domainsJson, DvtDomains::class.java)
        } else null

        return cloudType to domains
    }

    fun openCloudOrLogin(context: Context, cloudType: Int) {
        if (cloudType == 0) {
            AuthManager.openLogin(context, false)
        } else {
            val domains = Configurations.alternateDomains
            // If there are no alternate domains or no web domain, the method returns without
            // opening anything.
            val url = domains?.webDomain?.let { appendDomainParams("$it/cloudset") } ?: return

            val intent = LoginActivity.newIntent(context, url, false)
            context.startActivity(intent)
            if (context is Activity) context.finish()
        }
    }

    fun appendDomainParams(url: String?): String? {
        if (url == null) return null
        val uriBuilder = Uri.parse(url).buildUpon()
        // Returns null, not the bare url, when no alternate domains are configured.
        val domains = Configurations.alternateDomains ?: return null

        // Each domain is added only if it is present and isValid. With valid web domain W and api
        // domain A, W/cloudset becomes W/cloudset?web=W&api=A, and the builder encodes the values.
        domains.webDomain?.let {
            if (it.isValid()) uriBuilder.appendQueryParameter("web", domains.webDomain.toString())
        }
        domains.apiDomain?.let {
            if (it.isValid()) uriBuilder.appendQueryParameter("api", domains.apiDomain.toString())
        }
        domains.resourceDomain?.let {
            if (it.isValid()) uriBuilder.appendQueryParameter("res", domains.resourceDomain.toString())
        }

        return uriBuilder.toString()
    }
}
