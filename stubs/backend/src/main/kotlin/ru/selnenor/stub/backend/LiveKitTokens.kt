/*
 * Backend stand-in (stubs/backend), not the product's server: LiveKit access tokens.
 */
package ru.selnenor.stub.backend

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs LiveKit access tokens (HS256 JWT with a `video` grant) with the configured key pair, so a
 * LiveKit server started with the same keys (`livekit-server --dev` uses devkey/secret) accepts them.
 */
object LiveKitTokens {
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun issue(settings: StubSettings, identity: String, name: String, room: String, ttlSeconds: Long = 6 * 3600): String {
        val now = System.currentTimeMillis() / 1000
        val header = JsonKit.obj("alg" to "HS256", "typ" to "JWT")
        val claims = JsonKit.obj(
            "iss" to settings.livekitKey,
            "sub" to identity,
            "name" to name,
            "nbf" to now - 10,
            "exp" to now + ttlSeconds,
            "video" to JsonKit.obj("room" to room, "roomJoin" to true, "canPublish" to true, "canSubscribe" to true),
        )
        val body = enc(header.toString()) + "." + enc(claims.toString())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(settings.livekitSecret.toByteArray(), "HmacSHA256")) }
        return body + "." + b64.encodeToString(mac.doFinal(body.toByteArray()))
    }

    private fun enc(s: String) = b64.encodeToString(s.toByteArray(Charsets.UTF_8))
}
