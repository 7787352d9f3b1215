/*
 * Holds the app configuration that Gson reads from JSON: each property comes from the key in its
 * SerializedName annotation and stays null when that key is missing. The private setters leave the
 * values read-only to callers once parsing is done. The path getters each look up one fixed key in
 * the uris map.
 */
package com.zaldabex.cpd.entity

import com.google.gson.annotations.SerializedName

class AppConfiguration {

    /**
     * These constants are fixed at compile time and are not read from the parsed configuration.
     */
    companion object {
        const val USER_AGREEMENT = "http://www.vendor.example/userservice"
        const val PRIVACY = "http://www.vendor.example/privacypolicy"
    }

    @SerializedName("version")
    var version: String? = null
        private set

    @SerializedName("domains")
    var domains: DvtDomains? = null
        private set

    @SerializedName("tabs")
    var tabs: List<DvtTab>? = null
        private set

    @SerializedName("uris")
    var uris: Map<String, DvtUri>? = null
        private set

    @SerializedName("splash")
    var splash: DvtSplash? = null
        private set

    @SerializedName("strings")
    var strings: DvtStrings? = null
        private set

    @SerializedName("jsn")
    var jsn: String? = null
        private set

    @SerializedName("languages")
    var languages: List<Map<String, String>>? = null
        private set

    @SerializedName("copyright")
    var copyright: String? = null
        private set

    override fun toString(): String {
        return "AppConfiguration(version=$version, domains=$domains, tabs=$tabs, uris=$uris, splash=$splash, strings=$strings)"
    }

    /**
     * Each path getter returns null when uris is null or its key is absent; for example,
     * getLoginPath() is null unless the map has a "login" entry.
     */
    fun getPersonalCenterPath() = uris?.get("personal_center")

    fun getOrganizationPath() = uris?.get("organization")

    fun getSecurityPath() = uris?.get("security_setting")

    fun getDevicePath() = uris?.get("device")

    fun getDataAnalysisPath() = uris?.get("data_analysis")

    fun getDiagramPath() = uris?.get("diagram")

    fun getOverviewPath() = uris?.get("overview")

    fun getAlertPath() = uris?.get("alert")

    fun getHomePath() = uris?.get("home")

    fun getLoginPath() = uris?.get("login")

}
