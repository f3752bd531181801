/*
 * Backend stand-in (stubs/backend), not the product's server: one HTTP request as a handler sees it.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject
import okhttp3.Headers
import okhttp3.HttpUrl

/**
 * A routed request: path parameters, query, JSON or multipart body, and the signed-in user
 * (resolved from the Bearer token) with the device named by `X-Device-Id`.
 */
class HttpCall(
    val method: String,
    val url: HttpUrl,
    val headers: Headers,
    val body: ByteArray,
    val params: Map<String, String>,
    val session: AuthSession?,
    val user: UserAccount?,
) {
    /** `X-Device-Id`, else the device the token was issued to. */
    val deviceId: String = headers["X-Device-Id"]?.trim().orEmpty().ifEmpty { session?.deviceId.orEmpty() }

    val me: UserAccount get() = user ?: throw ApiError(401, "unauthorized")

    val json: JsonObject by lazy {
        JsonKit.parse(String(body, Charsets.UTF_8))?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    }

    val form: MultipartForm by lazy { MultipartForm.parse(headers["Content-Type"], body) }

    fun path(name: String): String = params.getValue(name)

    fun query(name: String): String? = url.queryParameter(name)?.takeIf { it.isNotEmpty() }

    fun queryInt(name: String, default: Int): Int = query(name)?.toIntOrNull() ?: default

    fun queryBool(name: String): Boolean = query(name)?.lowercase().let { it == "true" || it == "1" }

    /** A non-blank string field of the JSON body, or 400 `missing_<key>`. */
    fun required(key: String): String = json.str(key)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "missing_$key")
}
