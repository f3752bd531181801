/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pushclient

import android.app.Application
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.common.logger.DefaultLogger
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException

/**
 * Push client stand-in. No RuStore host app exists on this host, so every call reports RuStore
 * push as unavailable: [init] throws, [getToken] fails, [checkPushAvailability] answers
 * [FeatureAvailabilityResult.Unavailable].
 */
object RuStorePushClient {
    private const val UNAVAILABLE = "RuStore push is not available on this host (stand-in SDK)"

    /** Throws [RuStorePushClientException.HostAppNotInstalledException] after logging the attempt. */
    fun init(
        context: Application,
        projectId: String,
        logger: DefaultLogger,
        testMode: Boolean,
    ) {
        logger.warn("event=rustore_stub_init package=${context.packageName} project_id=$projectId test_mode=$testMode")
        throw RuStorePushClientException.HostAppNotInstalledException(UNAVAILABLE)
    }

    /** A task failed with [RuStorePushClientException.HostAppNotInstalledException]. */
    fun getToken(): Task<String> =
        Task.failed(RuStorePushClientException.HostAppNotInstalledException(UNAVAILABLE))

    /** A task answering [FeatureAvailabilityResult.Unavailable] with the host-app-missing cause. */
    fun checkPushAvailability(): Task<FeatureAvailabilityResult> =
        Task.succeeded(
            FeatureAvailabilityResult.Unavailable(
                RuStorePushClientException.HostAppNotInstalledException(UNAVAILABLE),
            ),
        )
}
