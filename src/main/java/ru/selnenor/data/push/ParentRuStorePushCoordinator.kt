package ru.selnenor.data.push

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushAppVariant
import ru.selnenor.push.core.flow.PushRegistrationFlow
import ru.selnenor.push.rustore.RuStoreAvailabilityChecker
import ru.selnenor.push.rustore.RuStorePushConnector
import ru.selnenor.push.rustore.RuStorePushRuntime

/**
 * RuStore push for the parent app: SDK start-up, registration of the RuStore token with the
 * backend, revoke, and the user-facing fix when RuStore is unavailable.
 *
 * The RuStore project id comes from the `rustore_project_id` string resource; without it the SDK
 * is not started and registration fails with `runtime_unavailable`.
 */
object ParentRuStorePushCoordinator {
    private const val TAG = "RuStorePushParent"

    /** Production builds never run the SDK in test mode. */
    internal const val TEST_MODE = false

    /** Starts the RuStore push SDK once per process; false when it could not be started. */
    fun ensureRuntimeInitialized(context: Context, log: LogCollector? = null): Boolean =
        RuStorePushRuntime.ensureInitialized(
            context = context,
            projectId = projectId(context),
            testMode = TEST_MODE,
            logSink = log?.let { PushLogCollectorSink(TAG, it) },
        )

    /**
     * Registers the RuStore token with the backend ([tokenOverride] wins over a fresh token
     * fetch). Any exception counts as a failed registration.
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
            log.w(TAG, "event=rustore_push_register_failed type=${e.javaClass.simpleName}", "Y")
            false
        }

    /** Revokes the backend registration and clears the stored RuStore config. */
    suspend fun revokeCurrentRegistration(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
    ) {
        buildFlow(context, tokenManager, authApi, log).revokeCurrentRegistration()
    }

    /**
     * Starts RuStore's own fix (install RuStore, sign in, allow background work) from
     * [activityContext]. True when a fix screen was opened.
     */
    suspend fun resolveUnavailability(activityContext: Context, log: LogCollector): Boolean =
        RuStoreAvailabilityChecker.resolveUnavailability(
            activityContext = activityContext,
            projectId = projectId(activityContext),
            testMode = TEST_MODE,
            logSink = PushLogCollectorSink(TAG, log),
        )

    /** The configured RuStore project id, or "" when the build has none. */
    internal fun projectId(context: Context): String {
        val res = context.resources
        val id = res.getIdentifier("rustore_project_id", "string", context.packageName)
        return if (id == 0) "" else res.getString(id)
    }

    private fun buildFlow(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
    ): PushRegistrationFlow =
        RuStorePushConnector.buildFlow(
            context = context,
            appVariant = PushAppVariant.PARENT,
            logSink = PushLogCollectorSink(TAG, log),
            identity = ParentPushIdentityProvider(tokenManager),
            store = TokenManagerRuStorePushStore(tokenManager),
            backend = ParentPushBackendClient(authApi),
            projectId = projectId(context),
            testMode = TEST_MODE,
        )
}
