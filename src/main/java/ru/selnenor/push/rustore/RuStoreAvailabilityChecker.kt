/*
 * Decides whether RuStore push can be used on this device, mapping the SDK's availability answer
 * to a PushProviderAvailability value. Both public entry points go through rawCheck, which
 * initializes the runtime and waits up to five seconds for the SDK callback. check hands that
 * result to mapAvailability, which picks a state from the exception type, or from installed
 * packages when no result arrived. resolveUnavailability reuses the same check and starts the SDK
 * resolve flow only when the result is Unavailable.
 */
package ru.selnenor.push.rustore

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.utils.resolveForPush
import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.selection.PushProviderAvailability

/**
 * Запрашивает у SDK via [RuStorePushClient.checkPushAvailability], доступен ли RuStore сервис на устройстве.
 *
 * Если SDK callback не вернулся в [CHECK_TIMEOUT_MS] или завершился ошибкой, результат определяется
 * по наличию пакетов хост-приложений: пакет есть → [PushProviderAvailability.UNKNOWN], иначе
 * [PushProviderAvailability.NOT_INSTALLED].
 */
object RuStoreAvailabilityChecker {

    /**
     * When this many milliseconds pass without a callback, withTimeoutOrNull yields null and the
     * package fallback decides the result.
     */
    private const val CHECK_TIMEOUT_MS = 5_000L

    /**
     * A single installed package from this list counts as a host app for both isHostAppInstalled
     * and the null fallback.
     */
    private val RUSTORE_PACKAGE_NAMES = listOf(
        "ru.vk.store",
        "com.vkontakte.vkapp",
        "ru.mail.mailapp",
        "ru.ok.android",
    )

    /**
     * Uses the same package probe as the timeout fallback and makes no SDK call, so it needs no
     * coroutine or initialization.
     */
    fun isHostAppInstalled(context: Context): Boolean {
        val pm = context.packageManager
        return RUSTORE_PACKAGE_NAMES.any { isPackageInstalled(pm, it) }
    }

    /**
     * Спрашивает у SDK `checkPushAvailability` через suspend-обёртку. Если SDK callback не вернулся
     * за [CHECK_TIMEOUT_MS], fallback на package-check: пакет RuStore есть → UNKNOWN;
     * пакета нет → NOT_INSTALLED.
     */
    suspend fun check(
        context: Context,
        projectId: String,
        testMode: Boolean,
        logSink: PushLogSink? = null,
    ): PushProviderAvailability {
        // A null here means the callback timed out or the call threw before any listener fired.
        val sdkResult: FeatureAvailabilityResult? = rawCheck(context, projectId, testMode, logSink)
        return mapAvailability(sdkResult, context.packageManager, logSink)
    }

    /**
     * Вызывает RuStore SDK `checkPushAvailability()` и, если сервис недоступен, запускает официальный
     * resolve-flow через [RuStoreException.resolveForPush].
     *
     * Returns true, если resolve-flow запущен без исключения. Сам факт запуска не означает, что пользователь
     * установил сервис или выдал согласие на фоновую работу.
     */
    suspend fun resolveUnavailability(
        activityContext: Context,
        projectId: String,
        testMode: Boolean,
        logSink: PushLogSink? = null,
    ): Boolean {
        val result = rawCheck(activityContext, projectId, testMode, logSink)
        // Only Unavailable carries a cause, so an Available result or a null result returns false
        // without starting any resolve flow.
        val cause = (result as? FeatureAvailabilityResult.Unavailable)?.cause ?: return false
        logSink?.info(
            "rustore_capability_resolve_started",
            mapOf("cause" to cause.javaClass.simpleName),
        )
        // The resolve call takes an activity context and runs on the main dispatcher; any
        // exception it throws is logged and reported as false.
        return withContext(Dispatchers.Main) {
            runCatching {
                @Suppress("UnstableApiUsage")
                cause.resolveForPush(activityContext)
            }.onFailure { error ->
                logSink?.warn(
                    "rustore_capability_resolve_failed",
                    mapOf("type" to error.javaClass.simpleName),
                )
            }.isSuccess
        }
    }

    private suspend fun rawCheck(
        context: Context,
        projectId: String,
        testMode: Boolean,
        logSink: PushLogSink?,
    ): FeatureAvailabilityResult? {
        // ensureInitialized runs before the timeout begins, so its duration does not count toward
        // the five seconds.
        return withContext(Dispatchers.IO) {
            // Инициализация SDK перед проверкой доступности.
            RuStorePushRuntime.ensureInitialized(context, projectId, testMode, logSink)
            withTimeoutOrNull(CHECK_TIMEOUT_MS) {
                runCatching {
                    // The isActive checks stop a late listener from resuming a continuation that
                    // the timeout has already cancelled.
                    return@runCatching suspendCancellableCoroutine<FeatureAvailabilityResult> { cont ->
                        RuStorePushClient.checkPushAvailability()
                            .addOnSuccessListener { result ->
                                if (cont.isActive) cont.resume(result)
                            }
                            .addOnFailureListener { error ->
                                if (cont.isActive) {
                                    // Failures become an Unavailable result rather than an
                                    // exception, so mapAvailability classifies them by type, and a
                                    // wrapped non-RuStore error ends up as UNKNOWN.
                                    cont.resume(FeatureAvailabilityResult.Unavailable(error.toRuStoreException()))
                                }
                            }
                    }
                }.getOrNull()
            }
        }
    }

    private fun mapAvailability(
        sdkResult: FeatureAvailabilityResult?,
        pm: PackageManager,
        logSink: PushLogSink?,
    ): PushProviderAvailability {
        return when (sdkResult) {
            is FeatureAvailabilityResult.Available -> {
                logSink?.info("rustore_capability_available")
                PushProviderAvailability.AVAILABLE
            }
            is FeatureAvailabilityResult.Unavailable -> {
                val exception = sdkResult.cause
                // The message is cut to 120 characters, and a missing message is logged as the
                // literal text "null".
                logSink?.info(
                    "rustore_capability_unavailable",
                    mapOf(
                        "cause" to exception.javaClass.simpleName,
                        "message" to (exception.message?.take(120) ?: "null"),
                    ),
                )
                // For example, HostAppNotInstalledException gives NOT_INSTALLED, while a generic
                // RuStoreException built by toRuStoreException falls through to UNKNOWN.
                when (exception) {
                    is RuStorePushClientException.HostAppNotInstalledException -> PushProviderAvailability.NOT_INSTALLED
                    is RuStorePushClientException.UnauthorizedException -> PushProviderAvailability.NOT_AUTHORIZED
                    // HostAppBackgroundWorkPermissionNotGranted: хост-приложение не дало согласие на фоновую работу —
                    // маппим как NOT_AUTHORIZED.
                    is RuStorePushClientException.HostAppBackgroundWorkPermissionNotGranted ->
                        PushProviderAvailability.NOT_AUTHORIZED
                    else -> PushProviderAvailability.UNKNOWN
                }
            }
            // Example: after a timeout with one listed package installed the result is UNKNOWN,
            // and with none installed it is NOT_INSTALLED.
            null -> {
                logSink?.warn("rustore_capability_check_timeout_or_failed")
                if (RUSTORE_PACKAGE_NAMES.any { isPackageInstalled(pm, it) }) {
                    PushProviderAvailability.UNKNOWN
                } else {
                    PushProviderAvailability.NOT_INSTALLED
                }
            }
        }
    }

    /**
     * Flag 0 requests only basic package info; only NameNotFoundException maps to false, and any
     * other exception propagates to the caller.
     */
    private fun isPackageInstalled(pm: PackageManager, packageName: String): Boolean {
        return try {
            pm.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun Throwable.toRuStoreException(): RuStoreException {
        // An existing RuStoreException is returned unchanged; any other error is wrapped with its
        // message, or with its class simple name when the message is null.
        return this as? RuStoreException ?: RuStoreException(message ?: javaClass.simpleName)
    }
}
