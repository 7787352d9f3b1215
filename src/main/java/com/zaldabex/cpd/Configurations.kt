/*
 * Holds the app configuration and an optional set of alternate domains in memory. Both are loaded
 * at start-up from JSON files in the app files directory, with the configuration falling back to
 * the bundled configs.json asset. They are written back with Gson on IO coroutines. Alternate
 * domains, when set, take precedence over the configuration's own domains for every URL built
 * here. Localized strings are looked up by key and language, and numbered placeholders are filled
 * from arguments.
 */
package com.zaldabex.cpd

import android.net.Uri
import com.zaldabex.cpd.network.ApiClient
import com.zaldabex.cpd.entity.AppConfiguration
import com.zaldabex.cpd.entity.DvtDomains
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.LocaleManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.InputStreamReader

object Configurations {
    /**
     * Lateinit: any accessor below that reads it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var configuration: AppConfiguration
    private var ready: Boolean = false
    private val gson = Gson()

    var alternateDomains: DvtDomains? = null

    fun isReady(): Boolean {
        return ready
    }

    val jsn: String
        get() = configuration.jsn ?: "dvt_core"

    fun configure(config: AppConfiguration) {
        this.configuration = config
        this.ready = true
    }

    fun getSplashImageUrl(): String? {
        val imageUrl = configuration.splash?.imageUrl
        if (imageUrl != null) {
            if (Uri.parse(imageUrl).scheme != null) {
                return imageUrl
            } else {
                return getResourceUrl(imageUrl)
            }
        }
        return null
    }

    /**
     * Returns the launched Job; a null config does nothing, and otherwise ui_configs is
     * overwritten and read back by loadSavedConfiguration on a later start.
     */
    fun persistConfigs(config: AppConfiguration?) = GlobalScope.launch(Dispatchers.IO) {
        try {
            if (config == null) return@launch
            val file = cacheFile("ui_configs")
            val json = gson.toJson(config)
            file.writeText(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Matches a single digit only, so {0} to {9} are replaced while "{10}" is left as literal
     * text.
     */
    private val pattern by lazy { "\\{(\\d)\\}".toPattern() }

    // Replaces {n} placeholders with the n-th argument, or with "" when it is missing.
    fun getString(key: String?, vararg args: String): String {
        if (key == null) return ""
        val language = LocaleManager.language
        // Only "en" selects the English map; every other language uses cnStrings. For example, "Hi
        // {0}{1}" with args ("Ann") gives "Hi Ann".
        val map = if (language == "en") configuration.strings?.enStrings else configuration.strings?.cnStrings
        val str = map?.get(key) ?: ""
        return pattern.toRegex().replace(str) { result ->
            val index = result.groupValues.getOrNull(1)?.toIntOrNull()
            if (index != null && index < args.size) args[index] else ""
        }
    }

    fun updateAlternateDomains(domains: DvtDomains?) {
        if (FileLogger.isEnabled()) {
            FileLogger.info("Configurations", "updateAlternateDomains $domains")
        }
        this.alternateDomains = domains
        // The coroutine reads alternateDomains when it runs, not the parameter, so a later update
        // made before it runs decides what is written. A null value deletes cloud_configs, so the
        // next start falls back to configuration.domains.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val file = cacheFile("cloud_configs")
                if (alternateDomains == null) {
                    file.delete()
                } else {
                    val json = gson.toJson(alternateDomains)
                    file.writeText(json)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Runs right after launching the write, without waiting for it.
        ApiClient.init(App.instance)
    }

    /**
     * Non-null alternate domains win even when their individual fields are null.
     */
    fun currentDomains(): DvtDomains? = alternateDomains ?: configuration.domains

    fun getResourceUrl(path: String?): String {
        return currentDomains()?.resourceDomain?.let { "$it$path" } ?: ""
    }

    fun getWebUrl(path: String?): String {
        // Gives "" when path is null or no web domain is known.
        return path?.let { currentDomains()?.webDomain?.let { base -> "$base$path" } } ?: ""
    }

    fun loadDefaultConfiguration(): AppConfiguration? {
        return try {
            // Any failure to open or parse the asset is printed and yields null.
            App.instance.resources.assets.open("configs.json").use { input ->
                InputStreamReader(input).use { reader ->
                    val string = reader.readText()
                    Gson().fromJson(string, AppConfiguration::class.java)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Read or parse failures return null silently, which makes start-up fall back to the bundled
     * asset.
     */
    fun loadSavedConfiguration() = try {
        val file = cacheFile("ui_configs")
        if (!file.exists()) {
            null
        } else {
            val json = file.readText()
            gson.fromJson(json, AppConfiguration::class.java)
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Failures yield null; the caller still checks isValid before using the result.
     */
    fun loadSavedDomains(): DvtDomains? {
        return try {
            val file = cacheFile("cloud_configs")
            if (!file.exists()) {
                null
            } else {
                val json = file.readText()
                gson.fromJson(json, DvtDomains::class.java)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Needs App.instance to be set, because the files live under its internal filesDir.
     */
    private fun cacheFile(name: String) = File(App.instance.filesDir, name)
}
