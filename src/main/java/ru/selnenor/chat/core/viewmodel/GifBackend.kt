package ru.selnenor.chat.core.viewmodel

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.selnenor.chat.core.model.GifPage

/**
 * Reads GIF pages from the backend's `gif/search` and `gif/trending` endpoints, `limit` items a
 * page, with the bearer token when one is available. Every failure, including a non-2xx answer or
 * an empty body, comes back as a failed Result.
 */
class GifBackend(
    private val accessToken: suspend () -> String?,
    private val client: OkHttpClient = OkHttpClient(),
    private val gson: Gson = Gson(),
    private val limit: Int = PAGE_SIZE,
) {
    suspend fun searchGifs(baseUrl: String, query: String, pos: Int): Result<GifPage> =
        fetch(baseUrl, "gif/search", listOf("q" to query, "pos" to pos.toString()))

    suspend fun trendingGifs(baseUrl: String, pos: Int): Result<GifPage> =
        fetch(baseUrl, "gif/trending", listOf("pos" to pos.toString()))

    private suspend fun fetch(baseUrl: String, path: String, query: List<Pair<String, String>>): Result<GifPage> {
        val token = accessToken()
        return withContext(Dispatchers.IO) {
            runCatching {
                // "https://x/" + "gif/search" and "https://x" + "gif/search" both give https://x/gif/search.
                val url = (baseUrl.trimEnd('/') + "/" + path).toHttpUrl().newBuilder().apply {
                    query.forEach { (name, value) -> addQueryParameter(name, value) }
                    addQueryParameter("limit", limit.toString())
                }.build()
                val request = Request.Builder()
                    .url(url)
                    .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("event=gif_fetch_failed path=$path code=${response.code}")
                    val body = response.body?.string() ?: throw IOException("event=gif_fetch_empty path=$path")
                    gson.fromJson(body, GifPage::class.java) ?: throw IOException("event=gif_fetch_empty path=$path")
                }
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 24
    }
}
