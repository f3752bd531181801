/*
 * Downloads a GIF from its absolutized full URL into a new file in the app cache's chat_gifs
 * directory and returns that file. A bearer token is sent when one is available. Any non-success
 * status, missing body or exception is logged and yields null.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import java.io.File
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.selnenor.chat.core.model.GifItem

internal suspend fun BaseChatDetailViewModel.downloadGifBody(item: GifItem, context: Context): File? {
    return try {
        val url = absolutizeMediaUrl(item.fullUrl)
        val token = getAccessToken()
        val request = Request.Builder()
            .url(url)
            .apply {
                // With a null or blank token, the request goes out without an Authorization
                // header.
                if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
            }
            .build()

        // execute() blocks the caller, and use closes the response on every return, including the
        // early nulls.
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                logBase("e", "event=gif_download_failed gif_id=${item.id} code=${response.code}")
                return null
            }
            val body = response.body ?: return null
            val dir = File(context.cacheDir, "chat_gifs").apply { mkdirs() }
            // A random UUID name gives each download its own file, so repeated downloads of one
            // GIF don't overwrite each other.
            val out = File(dir, "gif-${UUID.randomUUID()}.gif")
            body.byteStream().use { input ->
                out.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            out
        }
    } catch (e: Exception) {
        logBase("e", "event=gif_download_exception gif_id=${item.id} type=${e::class.java.simpleName} msg=${e.message}")
        null
    }
}
