/*
 * Builds a PushRegistrationFlow for the RuStore transport by supplying it with three hooks:
 * runtime setup, token fetch and metadata. Runtime setup goes to RuStorePushRuntime with the
 * application context, the project id and the test flag. The token comes from the SDK's
 * listener-based getToken, turned into a suspending call. Metadata is a small JSON that names the
 * provider and the project. The flow decides when to call each hook; this object only wires them
 * to the SDK.
 */
package ru.selnenor.push.rustore

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.selnenor.push.core.PushAppVariant
import ru.selnenor.push.core.PushConfigStore
import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.flow.PushBackendClient
import ru.selnenor.push.core.flow.PushEndpointTokenProvider
import ru.selnenor.push.core.flow.PushIdentityProvider
import ru.selnenor.push.core.flow.PushRegistrationFlow
import ru.selnenor.push.core.flow.PushRuntimeInitializer

/**
 * Компонует [PushRegistrationFlow] для RuStore Push Kit для данной пары appVariant/store.
 */
object RuStorePushConnector {

    private const val TAG = "RuStorePush"

    /** Локальный таймаут на [RuStorePushClient.getToken]. */
    private const val TOKEN_TIMEOUT_MS = 25_000L

    /**
     * @param projectId RuStore `projectId` сборки.
     */
    fun buildFlow(
        context: Context,
        appVariant: PushAppVariant,
        logSink: PushLogSink,
        identity: PushIdentityProvider,
        store: PushConfigStore,
        backend: PushBackendClient,
        projectId: String,
        testMode: Boolean,
    ): PushRegistrationFlow {
        // Only the application context is captured, so the hook objects the flow holds do not keep
        // a shorter-lived context alive.
        val appContext = context.applicationContext
        return PushRegistrationFlow(
            appVariant = appVariant,
            transport = PushTransport.RUSTORE,
            logSink = logSink,
            runtime =
                object : PushRuntimeInitializer {
                    // Once RuStorePushRuntime has set its flag, repeat calls return true at once.
                    // False means a non-Application context, a blank projectId or a failed SDK
                    // init.
                    override suspend fun ensureInitialized(): Boolean =
                        RuStorePushRuntime.ensureInitialized(
                            context = appContext,
                            projectId = projectId,
                            testMode = testMode,
                            logSink = logSink,
                        )
                },
            endpointTokenProvider =
                object : PushEndpointTokenProvider {
                    // A null result means no token arrived: the request timed out, the SDK
                    // reported a failure, or an exception was caught.
                    override suspend fun fetch(): String? = fetchRuStoreToken(logSink)
                },
            identity = identity,
            store = store,
            backend = backend,
            metaJsonProvider = { ruStoreMetaJson(projectId) },
        )
    }

    /**
     * Токен RuStore через листенеры SDK, с локальным таймаутом; ошибка или таймаут дают `null`.
     */
    private suspend fun fetchRuStoreToken(logSink: PushLogSink): String? =
        withContext(Dispatchers.IO) {
            // When 25 000 ms pass, withTimeoutOrNull cancels the suspended block and yields null.
            // SDK listeners that fire later find the continuation inactive.
            val token: String? =
                withTimeoutOrNull(TOKEN_TIMEOUT_MS) {
                    runCatching {
                        // Turns the SDK's success and failure callbacks into a single suspension
                        // that resumes with the token or null.
                        suspendCancellableCoroutine<String?> { continuation ->
                            RuStorePushClient
                                .getToken()
                                .addOnSuccessListener { token ->
                                    Log.i(TAG, "event=rustore_push_token_full length=${token.length}")
                                    // Only the token length is logged, never the token itself.
                                    logSink.info(
                                        "rustore_push_token_obtained",
                                        mapOf("token_length" to token.length.toString()),
                                    )
                                    // The isActive check skips resuming a continuation that a
                                    // timeout has already cancelled.
                                    if (continuation.isActive) {
                                        continuation.resume(token)
                                    }
                                }
                                .addOnFailureListener { error ->
                                    logSink.warn(
                                        "rustore_push_token_failed",
                                        mapOf(
                                            "type" to error.javaClass.simpleName,
                                            "message" to (error.message?.take(120) ?: "null"),
                                        ),
                                    )
                                    // On failure the call resumes with null rather than throwing,
                                    // so failures reach the same null check below as timeouts.
                                    if (continuation.isActive) {
                                        continuation.resume(null)
                                    }
                                }
                        }
                    }.getOrNull()
                }
            // Every path to null logs this warning with the timeout value.
            if (token == null) {
                logSink.warn(
                    "rustore_push_token_local_timeout",
                    mapOf("ms" to TOKEN_TIMEOUT_MS.toString()),
                )
            }
            token
        }

    /**
     * For example, projectId "abc" gives {"provider":"rustore","project_id":"abc"}.
     */
    private fun ruStoreMetaJson(projectId: String): String =
        JSONObject()
            .put("provider", "rustore")
            .put("project_id", projectId)
            .toString()
}
