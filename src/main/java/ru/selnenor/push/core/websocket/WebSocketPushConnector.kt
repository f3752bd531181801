/*
 * Assembles a registration flow for the WebSocket transport, where no platform push runtime needs
 * initialising and the endpoint token is a topic name. If the stored config already uses
 * WebSocket, the token provider reuses its endpoint, so re-registration keeps the same topic.
 * Otherwise it generates a fresh random topic. The meta JSON records the provider and the base
 * URL.
 */
package ru.selnenor.push.core.websocket

import java.security.SecureRandom

import org.json.JSONObject

import ru.selnenor.push.core.PushAppVariant
import ru.selnenor.push.core.PushConfigStore
import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.flow.PushBackendClient
import ru.selnenor.push.core.flow.PushEndpointTokenProvider
import ru.selnenor.push.core.flow.PushIdentityProvider
import ru.selnenor.push.core.flow.PushRegistrationFlow
import ru.selnenor.push.core.flow.PushRuntimeInitializer

public object WebSocketPushConnector {

    private const val TOPIC_RANDOM_LENGTH = 26

    public fun buildFlow(
        appVariant: PushAppVariant,
        logSink: PushLogSink,
        identity: PushIdentityProvider,
        store: PushConfigStore,
        backend: PushBackendClient,
        baseUrl: String,
    ): PushRegistrationFlow =
        PushRegistrationFlow(
            appVariant = appVariant,
            transport = PushTransport.WEBSOCKET,
            logSink = logSink,
            runtime = object : PushRuntimeInitializer {
                override suspend fun ensureInitialized(): Boolean = true
            },
            endpointTokenProvider = object : PushEndpointTokenProvider {
                override suspend fun fetch(): String = existingTopic(store) ?: generateTopic()
            },
            identity = identity,
            store = store,
            backend = backend,
            metaJsonProvider = { webSocketMetaJson(baseUrl) },
        )

    internal suspend fun existingTopic(store: PushConfigStore): String? {
        val current = store.load() ?: return null
        if (current.transport != PushTransport.WEBSOCKET) return null
        // A blank or missing endpoint counts as absent, so a new topic is generated instead.
        return current.endpoint?.takeIf { it.isNotBlank() }
    }

    /**
     * Produces "up" followed by 26 characters drawn from 36 lowercase letters and digits, 28
     * characters in all, picked with SecureRandom.
     */
    internal fun generateTopic(): String {
        val random = SecureRandom()
        val sb = StringBuilder(2 + TOPIC_RANDOM_LENGTH)
        sb.append("up")
        val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
        repeat(TOPIC_RANDOM_LENGTH) {
            sb.append(alphabet[random.nextInt(alphabet.length)])
        }
        return sb.toString()
    }

    private fun webSocketMetaJson(baseUrl: String): String =
        JSONObject()
            .put("provider", "ntfy")
            .put("base_url", baseUrl.trimEnd('/'))
            .toString()
}
