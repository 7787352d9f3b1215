/*
 * Holds the chosen language in memory, persists it through PrefsStore, and builds Contexts whose
 * configuration uses it. updateLanguage only changes the in-memory value, while saveLanguage only
 * persists it.
 */
package com.zaldabex.cpd.helper

import android.content.Context
import android.os.Build
import java.util.Locale

object LocaleManager {
    var language = "zh"
        private set

    /**
     * Any value other than "en" maps to "zh_CN" with an underscore. getLanguageCode below uses
     * "zh-CN" with a hyphen instead.
     */
    fun getLocaleTag(): String {
        return if (language == "en") {
            language
        } else {
            "zh_CN"
        }
    }

    fun getLanguageCode(): String {
        return if (language == "en") {
            "en"
        } else {
            "zh-CN"
        }
    }

    /**
     * Prefers the saved preference and otherwise falls back to the primary system locale's
     * language, e.g. "en" for English (US).
     */
    fun getCurrentLanguage(context: Context): String {
        var currentLang = PrefsStore.getPreferences(context).getString(KEY_LANGUAGE, null)
        if (currentLang == null) {
            val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales[0]
            } else {
                context.resources.configuration.locale
            }
            currentLang = locale.language
        }
        if (FileLogger.isEnabled()) FileLogger.info("LocaleManager", "getCurrentLanguage, lang is $currentLang")
        return currentLang
    }

    fun saveLanguage(lang: String) {
        PrefsStore.setString(KEY_LANGUAGE, lang)
    }

    private const val KEY_LANGUAGE = "key_lang"

    fun updateLanguage(context: Context, lang: String) {
        language = lang
        if (FileLogger.isEnabled()) FileLogger.warn("LocaleManager", "====update lang: $lang=====")
    }

    fun createContext(context: Context): Context {
        if (FileLogger.isEnabled()) FileLogger.info("LocaleManager", "====createContext lang: $language=====")
        val configuration = context.resources.configuration
        val currentLocale = Locale(language)
        // Mutates the incoming context's configuration object before building the new context from
        // it.
        configuration.setLocale(currentLocale)
        return context.createConfigurationContext(context.resources.configuration)
    }
}
