package ru.selnenor.data

/**
 * The one setting that points the app's servers (REST, sockets, media, call signalling, push relay)
 * at another host: the system property `selnenor.server`, for example `http://127.0.0.1:8080`. A URL
 * keeps its path and takes the setting's scheme and host (`ws`/`wss` for socket URLs). Unset, every
 * URL stays as the code gives it.
 */
object BackendUrlSetting {
    const val PROPERTY = "selnenor.server"

    fun resolve(url: String): String {
        val server = System.getProperty(PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return url
        val base = if (url.startsWith("ws")) server.replaceFirst("http", "ws") else server
        val rest = url.substringAfter("://")
        return if ('/' in rest) base + "/" + rest.substringAfter('/') else base
    }
}
