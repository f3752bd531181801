/*
 * Builds a PushRegistrationFlow for the Google transport by plugging in three pieces: Firebase
 * startup through GooglePushRuntime, token retrieval from Firebase Messaging with retries, and a
 * metadata JSON builder. The token fetch needs a default FirebaseApp to exist, so it can only
 * produce a token after the initializer has returned true.
 */
package ru.selnenor.push.core.google

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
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

object GooglePushConnector {

    private const val TAG = "GooglePush"

    // Delay before each token request attempt.
    internal val tokenFetchBackoffMs = longArrayOf(0L, 1_000L, 3_000L, 6_000L)

    fun buildFlow(
        context: Context,
        appVariant: PushAppVariant,
        logSink: PushLogSink,
        identity: PushIdentityProvider,
        store: PushConfigStore,
        backend: PushBackendClient,
        options: GoogleFirebaseOptions,
    ): PushRegistrationFlow {
        // The application context is captured instead of the caller's, so the initializer the flow
        // keeps does not hold a shorter-lived context such as an Activity.
        val applicationContext = context.applicationContext

        return PushRegistrationFlow(
            appVariant,
            PushTransport.GOOGLE,
            logSink,
            object : PushRuntimeInitializer {
                override suspend fun ensureInitialized(): Boolean {
                    return GooglePushRuntime.ensureInitialized(
                        context = applicationContext,
                        options = options,
                        logSink = logSink,
                    )
                }
            },
            object : PushEndpointTokenProvider {
                override suspend fun fetch(): String? = fetchFirebaseToken(logSink)
            },
            identity,
            store,
            backend,
            { googleMetaJson(options) },
        )
    }

    /**
     * Runs on Dispatchers.IO because Tasks.await blocks the calling thread until the Firebase task
     * finishes. With the current schedule it makes up to four attempts and waits 0 + 1 + 3 + 6 =
     * 10 seconds in total before returning null.
     */
    internal suspend fun fetchFirebaseToken(logSink: PushLogSink): String? {
        return withContext(Dispatchers.IO) {
            var lastError: Throwable? = null

            tokenFetchBackoffMs.forEachIndexed { attempt, delayMs ->
                if (delayMs > 0L) {
                    delay(delayMs)
                }

                // Errors from getToken or the await are caught for each attempt so the loop goes
                // on. Only the latest error is kept for the final warning.
                val token: String? = try {
                    Tasks.await(FirebaseMessaging.getInstance().getToken())
                } catch (error: Throwable) {
                    lastError = error
                    null
                }
                // Logs the token length and the one-based attempt number, never the token itself.
                // It then returns from withContext, skipping any remaining attempts.
                if (!token.isNullOrBlank()) {
                    logSink.info(
                        "google_push_token_obtained",
                        mapOf(
                            "token_length" to token.length.toString(),
                            "attempt" to (attempt + 1).toString(),
                        ),
                    )
                    return@withContext token
                }
            }

            // The type is blank_token only if no attempt threw. If an early attempt threw and
            // later ones returned blank, the earlier error is still reported.
            logSink.warn(
                "google_push_token_failed",
                mapOf(
                    "type" to (lastError?.javaClass?.simpleName ?: "blank_token"),
                    "message" to (lastError?.message ?: "null"),
                    "attempts" to tokenFetchBackoffMs.size.toString(),
                ),
            )

            null
        }
    }

    /**
     * Only the provider and project identifiers go into the metadata, and apiKey and storageBucket
     * are left out. The flow receives this as a lambda, so the JSON is built only when the flow
     * asks for it.
     */
    private fun googleMetaJson(options: GoogleFirebaseOptions): String {
        return JSONObject()
            .put("provider", "google")
            .put("project_id", options.projectId)
            .put("project_number", options.projectNumber)
            .put("application_id", options.applicationId)
            .toString()
    }

}
