package ru.selnenor.chat.ui.util

import androidx.compose.runtime.compositionLocalOf

/** Base URL of the host app server, used to resolve relative media URLs.
 *  Blank string disables base URL joining (assumes URLs are already absolute). */
val LocalChatBaseUrl = compositionLocalOf<String> { "" }

/** If [relativeOrAbsolute] starts with http(s):// or [baseUrl] is blank, returns it as is;
 *  otherwise prepends [baseUrl] with trailing `/` trimmed. */
fun resolveMediaUrl(relativeOrAbsolute: String, baseUrl: String): String {
    if (relativeOrAbsolute.startsWith("http://") || relativeOrAbsolute.startsWith("https://")) {
        return relativeOrAbsolute
    }
    if (baseUrl.isBlank()) return relativeOrAbsolute
    val cleanBase = baseUrl.trimEnd('/')
    // The base's trailing slashes are trimmed and the path gets exactly one leading slash, so
    // "host/" + "a.jpg" and "host" + "/a.jpg" both give "host/a.jpg".
    val cleanPath = if (relativeOrAbsolute.startsWith("/")) relativeOrAbsolute else "/$relativeOrAbsolute"
    return cleanBase + cleanPath
}
