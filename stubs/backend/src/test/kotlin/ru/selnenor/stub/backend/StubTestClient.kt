/*
 * Backend stand-in (stubs/backend), not the product's server: an OkHttp client for its tests.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Calls the stand-in as one device of one user would: JSON requests with Bearer and
 * `X-Device-Id`, sign-in by the mailed code, and sockets whose frames land in a queue.
 */
class StubTestClient(private val server: BackendStubServer, val deviceId: String) {
    val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    var token: String? = null
    var refreshToken: String? = null

    /** One HTTP answer: status and parsed JSON object (empty when the body is not one). */
    class Reply(val code: Int, val json: JsonObject, val bytes: ByteArray)

    fun call(method: String, path: String, body: Any? = null, headers: Map<String, String> = emptyMap(), raw: RequestBody? = null): Reply {
        val rb = raw ?: body?.let { JsonKit.toText(it).toRequestBody("application/json".toMediaType()) }
            ?: if (method == "POST" || method == "PUT" || method == "PATCH") "{}".toRequestBody("application/json".toMediaType()) else null
        val b = Request.Builder().url(server.url(path)).method(method, rb).header("X-Device-Id", deviceId)
        token?.let { b.header("Authorization", "Bearer $it") }
        headers.forEach { (k, v) -> b.header(k, v) }
        http.newCall(b.build()).execute().use { r: Response ->
            val bytes = r.body!!.bytes()
            val json = JsonKit.parse(String(bytes))?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            return Reply(r.code, json, bytes)
        }
    }

    fun get(path: String) = call("GET", path)
    fun post(path: String, body: Any? = null) = call("POST", path, body)

    /** Signs in with the code the stand-in "mailed", read back from `/_stub/codes`. */
    fun signIn(email: String): StubTestClient {
        check(post("auth/send-code", mapOf("email" to email)).code == 200)
        val code = get("_stub/codes?email=$email").json.str("code")!!
        val r = post("auth/verify-code", mapOf("email" to email, "code" to code))
        check(r.code == 200) { "verify-code ${r.code}" }
        token = r.json.str("access_token")
        refreshToken = r.json.str("refresh_token")
        return this
    }

    /** Opens a socket at [path]; every text frame goes to the returned queue. */
    fun socket(path: String): Pair<WebSocket, LinkedBlockingQueue<JsonObject>> {
        val frames = LinkedBlockingQueue<JsonObject>()
        val opened = LinkedBlockingQueue<Boolean>()
        val req = Request.Builder().url(server.url(path)).header("Authorization", "Bearer $token").build()
        val ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.add(true) }
            override fun onMessage(webSocket: WebSocket, text: String) { JsonKit.parse(text)?.asJsonObject?.let { frames.add(it) } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { opened.add(false) }
        })
        check(opened.poll(5, TimeUnit.SECONDS) == true) { "socket $path did not open" }
        return ws to frames
    }

    companion object {
        /** The next frame of [type] (others are skipped), or fails after 5 s. */
        fun LinkedBlockingQueue<JsonObject>.next(type: String, field: String = "type"): JsonObject {
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end) {
                val f = poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: break
                if (f.str(field) == type) return f
            }
            throw AssertionError("no $type frame")
        }
    }
}
