/*
 * Backend stand-in (stubs/backend), not the product's server: response builders.
 */
package ru.selnenor.stub.backend

import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * Builds the responses the handlers return: JSON bodies, errors and byte bodies.
 */
object Replies {
    fun json(body: Any?, status: Int = 200): MockResponse = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(JsonKit.toText(body))

    fun ok(vararg pairs: Pair<String, Any?>): MockResponse = json(JsonKit.obj(*pairs))

    fun error(status: Int, code: String, message: String = code): MockResponse =
        json(JsonKit.obj("error" to code, "message" to message), status)

    /** A byte body; [headOnly] sends the headers of the same answer with no body. */
    fun bytes(
        data: ByteArray,
        mime: String,
        status: Int = 200,
        headOnly: Boolean = false,
        vararg headers: Pair<String, String>,
    ): MockResponse {
        val r = MockResponse().setResponseCode(status).setHeader("Content-Type", mime)
        if (headOnly) {
            r.setBody(Buffer())
            r.setHeader("Content-Length", data.size.toString())
        } else {
            r.setBody(Buffer().write(data))
        }
        for ((k, v) in headers) r.setHeader(k, v)
        return r
    }
}
