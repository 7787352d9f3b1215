package com.zaldabex.cpd.helper

import android.graphics.Color
import android.net.Uri
import com.zaldabex.cpd.Configurations

class UriHandler(private val callback: SdkCallback) {

    fun handle(uri: Uri): Boolean {
        if (uri.scheme != "dvt") {
            return false
        }
        FileLogger.info("UriHandler", "handling uri: $uri")

        when (uri.host + uri.path) {
            "user/login" -> uri.getQueryParameter("token")?.let { callback.onToken(it) }
            "user/logout" -> callback.onLogout()
            "user/bioauth" -> uri.getQueryParameter("code_id")?.let { callback.onCodeId(it) }

            "alerts", "profile" -> callback.onId(
                if ("alerts" == uri.host) {
                    "alert"
                } else {
                    uri.host!!
                }
            )

            "web/back" -> callback.onGoBack()
            "web/close" -> callback.onClose()
            "web/browse" -> {
                Uri.decode(uri.getQueryParameter("url"))?.let { callback.onUrl(it) } ?: FileLogger.warn(
                    "UriHandler",
                    "actionView, getting null url, source uri is: $uri"
                )
            }

            "web/navigate" -> {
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
                    return true
                }

                // header_flags: header 的按钮状态
                val headerFlags = uri.getQueryParameter("header_flags")?.toIntOrNull() ?: 0

                callback.onUrlWithCode(url, headerFlags)
            }

            "video/streaming" -> {
                Uri.decode(uri.getQueryParameter("url"))?.let { url ->
                    uri.getQueryParameter("position_id")?.let { id ->
                        if (url.isNotEmpty() && id.isNotEmpty()) {
                            callback.onUrlAndPosition(url, id)
                        }
                    }
                }
            }

            "ui/statusbar" -> {
                val background = Uri.decode(uri.getQueryParameter("background") ?: "#ffffff")
                val color = try {
                    Color.parseColor(background)
                } catch (e: IllegalArgumentException) {
                    return true
                }
                val isDark = uri.getBooleanQueryParameter("is_dark", false)
                FileLogger.info("UriHandler", "change background: $background, isDark: $isDark")
                callback.onStateChangedWithCode(isDark, color)
            }

            "ui/tabs" -> uri.getBooleanQueryParameter("display", false).also { callback.onEnabledChanged(it) }

            "ui/scr_ori" -> uri.getQueryParameter("ori")?.let { ori ->
                callback.onVisibilityChanged(ori == "portrait")
            }

            "ui/setlang" -> uri.getQueryParameter("lang")?.let { locale ->
                val lang =
                    locale.split("_").first().takeIf { it == "en" || it == "zh" }
                FileLogger.info("UriHandler", "setLanguage, locale is $locale, lang is $lang")
                lang?.let { callback.onLanguage(it) }
            }

            "setnotifaction" -> uri.getQueryParameter("id")?.let { id ->
                uri.getQueryParameter("count")?.toIntOrNull()?.takeIf { it != 0 }?.let { count ->
                    callback.onIdWithCode(id, count)
                }
            }

            "header_buttons" -> uri.getQueryParameter("header_flags")?.let { flags ->
                val num = if (flags.startsWith("0x")) {
                    flags.substring(2, flags.length).toIntOrNull(16)
                } else {
                    flags.toIntOrNull()
                } ?: 0
                callback.onCountChanged(num)
            }

            "qrdemand" -> callback.onStateChanged(true)
            "qrscanner" -> callback.onStateChanged(false)
            else -> return false
        }
        return true
    }

    companion object
}
