/*
 * Backend stand-in (stubs/backend), not the product's server: the settings a run can change.
 */
package ru.selnenor.stub.backend

/**
 * Settings of the stand-in, read from system properties first and environment variables second:
 * `stub.host`/`STUB_HOST` (bind address, default 127.0.0.1), `stub.port`/`STUB_PORT` (default 8080,
 * 0 picks a free port), `stub.stunUrl`/`STUB_STUN_URL` (served by `call/ice-servers`, default
 * `stun:127.0.0.1:3478`), `stub.livekitUrl`/`STUB_LIVEKIT_URL` with `stub.livekitKey` and
 * `stub.livekitSecret` (group-call `ws_url` and the key pair that signs the LiveKit tokens; the
 * defaults match `livekit-server --dev`), `stub.accessTtlSeconds`/`STUB_ACCESS_TTL_SECONDS`
 * (access-token lifetime, default 3600).
 */
data class StubSettings(
    val host: String = "127.0.0.1",
    val port: Int = 8080,
    val stunUrl: String = "stun:127.0.0.1:3478",
    val livekitUrl: String = "ws://127.0.0.1:7880",
    val livekitKey: String = "devkey",
    val livekitSecret: String = "secret",
    val accessTokenTtlSeconds: Long = 3600,
) {
    companion object {
        /** Reads every setting, keeping the default for those not given. */
        fun fromEnvironment(): StubSettings {
            val d = StubSettings()
            return StubSettings(
                host = read("stub.host", "STUB_HOST") ?: d.host,
                port = read("stub.port", "STUB_PORT")?.toIntOrNull() ?: d.port,
                stunUrl = read("stub.stunUrl", "STUB_STUN_URL") ?: d.stunUrl,
                livekitUrl = read("stub.livekitUrl", "STUB_LIVEKIT_URL") ?: d.livekitUrl,
                livekitKey = read("stub.livekitKey", "STUB_LIVEKIT_KEY") ?: d.livekitKey,
                livekitSecret = read("stub.livekitSecret", "STUB_LIVEKIT_SECRET") ?: d.livekitSecret,
                accessTokenTtlSeconds = read("stub.accessTtlSeconds", "STUB_ACCESS_TTL_SECONDS")?.toLongOrNull()
                    ?: d.accessTokenTtlSeconds,
            )
        }

        private fun read(property: String, env: String): String? =
            System.getProperty(property)?.takeIf { it.isNotBlank() } ?: System.getenv(env)?.takeIf { it.isNotBlank() }
    }
}
