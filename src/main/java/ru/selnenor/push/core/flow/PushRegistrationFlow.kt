/*
 * Registers, refreshes or revokes this device's push subscription with a backend and logs each
 * outcome as a structured event. ensureRegistered checks the access token, then the runtime, then
 * gets an endpoint token, asks the coordinator for a plan built from the cached config, and sends
 * either a register or a refresh call. Only a Success result saves the returned config. Revoking
 * clears the same store, so the next registration plans without a cache.
 */
package ru.selnenor.push.core.flow

import ru.selnenor.push.core.PushAppVariant
import ru.selnenor.push.core.PushConfigStore
import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.PushRegistrationCoordinator
import ru.selnenor.push.core.PushTransport

/**
 * Platform-neutral orchestration for the registration/refresh/revoke flow.
 */
class PushRegistrationFlow(
    private val appVariant: PushAppVariant,
    private val transport: PushTransport,
    private val logSink: PushLogSink,
    private val runtime: PushRuntimeInitializer,
    private val endpointTokenProvider: PushEndpointTokenProvider,
    private val identity: PushIdentityProvider,
    private val store: PushConfigStore,
    private val backend: PushBackendClient,
    private val metaJsonProvider: PushMetaJsonProvider,
    private val platform: String = "android",
) {
    private val planCoordinator = PushRegistrationCoordinator(
        appVariant = appVariant,
        transport = transport,
        platform = platform,
    )
    /**
     * Wire names are read once here and reused in log fields and in the revoke call.
     */
    private val variantWire = appVariant.wireName
    private val transportWire = transport.wireName

    /**
     * Returns true only when the backend answers Success. Every earlier exit logs
     * push_registration_failed with a reason or an exception type and returns false.
     */
    suspend fun ensureRegistered(
        forceRefresh: Boolean = false,
        tokenOverride: String? = null,
    ): Boolean {
        // Checked before the runtime, so this method skips runtime setup when there is no valid
        // token.
        if (!identity.hasValidAccessToken()) {
            logSink.warn(
                "push_registration_failed",
                baseFields() + mapOf("reason" to "no_access_token"),
            )
            return false
        }
        if (!runtime.ensureInitialized()) {
            logSink.warn(
                "push_registration_failed",
                baseFields() + mapOf("reason" to "runtime_unavailable"),
            )
            return false
        }

        // A blank override counts as absent: an override of "  " becomes null and the provider is
        // asked instead. A null or blank token from either source stops the flow below.
        val endpointToken = tokenOverride?.ifBlank { null } ?: endpointTokenProvider.fetch()
        if (endpointToken.isNullOrBlank()) {
            logSink.warn(
                "push_registration_failed",
                baseFields() + mapOf("reason" to "missing_endpoint_token"),
            )
            return false
        }

        val deviceId = identity.deviceId()
        val ownerUserId = identity.ownerUserId()
        // The plan's shouldRefresh flag chooses both the backend call and the logged action.
        val config = store.load()
        val plan = planCoordinator.plan(
            deviceId = deviceId,
            ownerUserId = ownerUserId,
            cachedConfig = config,
            forceRefresh = forceRefresh,
            endpoint = endpointToken,
            metaJson = metaJsonProvider.build(),
        )
        val action = if (plan.shouldRefresh) "refresh" else "register"
        logSink.info(
            "push_registration_started",
            baseFields() + mapOf("device_id" to deviceId, "action" to action),
        )

        // Exceptions thrown by the call are caught here. The return inside getOrElse exits
        // ensureRegistered with false.
        val backendResult = runCatching {
            if (plan.shouldRefresh) {
                backend.refresh(plan.payload, ownerUserId)
            } else {
                backend.register(plan.payload, ownerUserId)
            }
        }.getOrElse { throwable ->
            logSink.warn(
                "push_registration_failed",
                baseFields() + mapOf(
                    "device_id" to deviceId,
                    "action" to action,
                    "type" to throwable::class.java.simpleName,
                ),
            )
            return false
        }

        return when (backendResult) {
            is PushBackendCallResult.Success -> {
                // The config is saved only on this branch, so a failure or error keeps the
                // previous config.
                store.save(backendResult.config)
                logSink.info(
                    "push_registration_succeeded",
                    baseFields() + mapOf(
                        "device_id" to deviceId,
                        "action" to action,
                        "subscription_id" to backendResult.subscriptionId,
                    ),
                )
                true
            }
            is PushBackendCallResult.Failure -> {
                // A null code is logged as no_response and a null reason as http_failure, so both
                // fields are always present.
                logSink.warn(
                    "push_registration_failed",
                    baseFields() + mapOf(
                        "device_id" to deviceId,
                        "action" to action,
                        "code" to (backendResult.code?.toString() ?: "no_response"),
                        "reason" to (backendResult.reason ?: "http_failure"),
                    ),
                )
                false
            }
            is PushBackendCallResult.Error -> {
                logSink.warn(
                    "push_registration_failed",
                    baseFields() + mapOf(
                        "device_id" to deviceId,
                        "action" to action,
                        "type" to backendResult.throwable::class.java.simpleName,
                    ),
                )
                false
            }
        }
    }

    /**
     * Revoke failures are only logged and never thrown to the caller.
     */
    suspend fun revokeCurrentRegistration() {
        runtime.ensureInitialized()
        if (identity.hasValidAccessToken()) {
            val deviceId = identity.deviceId()
            // A thrown exception is wrapped as Error, so the when below logs it the same way as a
            // returned Error.
            val result = runCatching {
                backend.revoke(
                    deviceId = deviceId,
                    appVariant = variantWire,
                    transport = transportWire,
                )
            }.getOrElse { throwable ->
                PushBackendCallResult.Error(throwable)
            }
            when (result) {
                is PushBackendCallResult.Failure -> logSink.warn(
                    "push_revoke_failed",
                    baseFields() + mapOf(
                        "code" to (result.code?.toString() ?: "no_response"),
                        "device_id" to deviceId,
                    ),
                )
                is PushBackendCallResult.Error -> logSink.warn(
                    "push_revoke_failed",
                    baseFields() + mapOf(
                        "type" to result.throwable::class.java.simpleName,
                        "device_id" to deviceId,
                    ),
                )
                is PushBackendCallResult.Success -> Unit
            }
        }
        // This runs even without a valid token or after a failed revoke.
        store.clear()
    }

    /**
     * These fields sit on the left of every map sum, so right-hand keys with the same name would
     * replace them. No event here reuses these keys.
     */
    private fun baseFields(): Map<String, String> = mapOf(
        "transport" to transportWire,
        "variant" to variantWire,
    )
}
