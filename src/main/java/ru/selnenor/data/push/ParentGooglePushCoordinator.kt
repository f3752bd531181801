package ru.selnenor.data.push

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushAppVariant
import ru.selnenor.push.core.flow.PushRegistrationFlow
import ru.selnenor.push.core.google.GoogleFirebaseOptions
import ru.selnenor.push.core.google.GooglePushConnector
import ru.selnenor.push.core.google.GooglePushRuntime

/**
 * Google (FCM) push for the parent app: Firebase start-up, registration of the FCM token with the
 * backend, and revoke.
 *
 * The Firebase options come from the string resources the google-services build step generates
 * (`google_app_id`, `google_api_key`, `gcm_defaultSenderId`, `project_id`,
 * `google_storage_bucket`). Without `google_app_id` the runtime counts as disabled, so
 * registration fails with `runtime_unavailable` and failover can move to another transport.
 */
object ParentGooglePushCoordinator {
    private const val TAG = "GooglePushParent"

    /** Starts Firebase if the options are present; false when disabled or when start-up failed. */
    fun ensureRuntimeInitialized(context: Context, log: LogCollector? = null): Boolean =
        GooglePushRuntime.ensureInitialized(
            context = context,
            options = firebaseOptions(context),
            logSink = log?.let { PushLogCollectorSink(TAG, it) },
        )

    /**
     * Registers the FCM token with the backend ([tokenOverride] wins over a fresh token fetch).
     * Any exception counts as a failed registration.
     */
    suspend fun ensureRegistered(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
        forceRefresh: Boolean = false,
        tokenOverride: String? = null,
    ): Boolean =
        try {
            buildFlow(context, tokenManager, authApi, log).ensureRegistered(forceRefresh, tokenOverride)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.w(TAG, "event=google_push_register_failed type=${e.javaClass.simpleName}", "Y")
            false
        }

    /**
     * Revokes the backend registration, clears the stored config and, when Firebase is running,
     * deletes the FCM token so the old one stops receiving.
     */
    suspend fun revokeCurrentRegistration(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
    ) {
        buildFlow(context, tokenManager, authApi, log).revokeCurrentRegistration()
        if (FirebaseApp.getApps(context.applicationContext).isEmpty()) return
        val deleted = withContext(Dispatchers.IO) {
            runCatching { Tasks.await(FirebaseMessaging.getInstance().deleteToken()) }.isSuccess
        }
        PushLogCollectorSink(TAG, log).info("google_push_token_deleted", mapOf("ok" to deleted.toString()))
    }

    private fun buildFlow(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
    ): PushRegistrationFlow =
        GooglePushConnector.buildFlow(
            context = context,
            appVariant = PushAppVariant.PARENT,
            logSink = PushLogCollectorSink(TAG, log),
            identity = ParentPushIdentityProvider(tokenManager),
            store = TokenManagerGooglePushStore(tokenManager),
            backend = ParentPushBackendClient(authApi),
            options = firebaseOptions(context),
        )

    /** Options read from the generated string resources; disabled when the app id is missing. */
    internal fun firebaseOptions(context: Context): GoogleFirebaseOptions {
        val appId = stringResource(context, "google_app_id")
        return GoogleFirebaseOptions(
            enabled = appId.isNotBlank(),
            projectId = stringResource(context, "project_id"),
            applicationId = appId,
            apiKey = stringResource(context, "google_api_key"),
            projectNumber = stringResource(context, "gcm_defaultSenderId"),
            storageBucket = stringResource(context, "google_storage_bucket"),
        )
    }

    private fun stringResource(context: Context, name: String): String {
        val res = context.resources
        val id = res.getIdentifier(name, "string", context.packageName)
        return if (id == 0) "" else res.getString(id)
    }
}
