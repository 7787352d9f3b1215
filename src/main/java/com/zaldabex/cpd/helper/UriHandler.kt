/*
 * Routes "dvt" scheme links to SdkCallback actions. handle() joins the link's host and path into
 * one key, such as "user/login" or "web/navigate", and picks a branch by that key. Each branch
 * reads and checks its query parameters before calling the callback. A link that matches a key
 * counts as consumed, even when a parameter is missing or bad and no callback runs.
 */
package com.zaldabex.cpd.helper

import android.graphics.Color
import android.net.Uri
import com.zaldabex.cpd.Configurations

class UriHandler(private val callback: SdkCallback) {

    /**
     * Returns false for any other scheme or an unknown key, so the caller can fall back to its
     * default handling. Returns true once a key matches.
     */
    fun handle(uri: Uri): Boolean {
        if (uri.scheme != "dvt") {
            return false
        }
        FileLogger.info("UriHandler", "handling uri: $uri")

        when (uri.host + uri.path) {
            "user/login" -> uri.getQueryParameter("token")?.let { callback.onToken(it) }
            "user/logout" -> callback.onLogout()
            "user/bioauth" -> uri.getQueryParameter("code_id")?.let { callback.onBioAuth(it) }

            "alerts", "profile" -> callback.onTabSelect(
                if ("alerts" == uri.host) {
                    "alert"
                } else {
                    // The host cannot be null here, because the key equalled "profile". Only
                    // "alerts" is renamed, to "alert".
                    uri.host!!
                }
            )

            "web/back" -> callback.onGoBack()
            "web/close" -> callback.onClose()
            "web/browse" -> {
                Uri.decode(uri.getQueryParameter("url"))?.let { callback.onBrowse(it) } ?: FileLogger.warn(
                    "UriHandler",
                    "actionView, getting null url, source uri is: $uri"
                )
            }

            "web/navigate" -> {
                // A url with no scheme is treated as relative and resolved through
                // Configurations.getWebUrl. For example, "url=%2Fhome" decodes to "/home", which
                // has no scheme.
                val url = Uri.decode(uri.getQueryParameter("url"))?.let { url ->
                    if (Uri.parse(url).scheme.isNullOrEmpty()) {
                        Configurations.getWebUrl(url)
                    } else {
                        url
                    }
                } ?: run {
                    FileLogger.warn(
                        "UriHandler",
                        "navigateTo, getting null url, source uri is: $uri"
                    )
                    // This returns from handle() itself, so the link is consumed without
                    // navigating.
                    return true
                }

                // header_flags: header 的按钮状态
                val headerFlags = uri.getQueryParameter("header_flags")?.toIntOrNull() ?: 0

                // headerFlags falls back to 0 when the parameter is absent or not decimal. Hex is
                // not accepted in this branch.
                callback.onNavigate(url, headerFlags)
            }

            "video/streaming" -> {
                // Both url and position_id must be present and non-empty. Otherwise the link is
                // dropped without any log.
                Uri.decode(uri.getQueryParameter("url"))?.let { url ->
                    uri.getQueryParameter("position_id")?.let { id ->
                        if (url.isNotEmpty() && id.isNotEmpty()) {
                            callback.onVideoStreaming(url, id)
                        }
                    }
                }
            }

            "ui/statusbar" -> {
                // With no background parameter the colour is white.
                val background = Uri.decode(uri.getQueryParameter("background") ?: "#ffffff")
                val color = try {
                    Color.parseColor(background)
                } catch (e: IllegalArgumentException) {
                    // An unparseable colour consumes the link without changing the status bar.
                    return true
                }
                val isDark = uri.getBooleanQueryParameter("is_dark", false)
                FileLogger.info("UriHandler", "change background: $background, isDark: $isDark")
                callback.onStatusBar(isDark, color)
            }

            "ui/tabs" -> uri.getBooleanQueryParameter("display", false).also { callback.onTabsDisplay(it) }

            "ui/scr_ori" -> uri.getQueryParameter("ori")?.let { ori ->
                callback.onScreenOrientation(ori == "portrait")
            }

            "ui/setlang" -> uri.getQueryParameter("lang")?.let { locale ->
                val lang =
                    locale.split("_").first().takeIf { it == "en" || it == "zh" }
                FileLogger.info("UriHandler", "setLanguage, locale is $locale, lang is $lang")
                lang?.let { callback.onLanguage(it) }
            }

            "setnotifaction" -> uri.getQueryParameter("id")?.let { id ->
                uri.getQueryParameter("count")?.toIntOrNull()?.takeIf { it != 0 }?.let { count ->
                    callback.onNotificationCount(id, count)
                }
            }

            "header_buttons" -> uri.getQueryParameter("header_flags")?.let { flags ->
                val headerFlags = if (flags.startsWith("0x")) {
                    flags.substring(2, flags.length).toIntOrNull(16)
                } else {
                    flags.toIntOrNull()
                } ?: 0
                callback.onHeaderButtons(headerFlags)
            }

            "qrdemand" -> callback.onScanQrCode(true)
            "qrscanner" -> callback.onScanQrCode(false)
            else -> return false
        }
        return true
    }
}
