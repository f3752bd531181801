package ru.selnenor.push.rustore

import android.app.Application
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.common.logger.DefaultLogger
import ru.selnenor.push.core.PushLogSink

/**
 * Однократная инициализация RuStore Push Client в процессе приложения.
 *
 * При ошибке инициализации флаг сбрасывается, и следующий вызов пробует снова.
 */
internal object RuStorePushRuntime {
    private const val TAG = "RuStorePushRuntime"
    private val initialized = AtomicBoolean(false)

    fun ensureInitialized(
        context: Context,
        projectId: String,
        testMode: Boolean,
        logSink: PushLogSink? = null,
    ): Boolean {
        // Fast path once init has succeeded. Calls after a failed init reach the checks below
        // again.
        if (initialized.get()) {
            return true
        }
        // RuStorePushClient.init takes an Application. Any other context returns false with the
        // flag untouched, so a later call can retry.
        val app = context.applicationContext as? Application
        if (app == null) {
            logSink?.warn(
                "rustore_push_runtime_init_skipped",
                mapOf("reason" to "not_application_context"),
            )
            return false
        }
        val project = projectId
        // A blank projectId skips init and leaves the flag false.
        if (project.isBlank()) {
            logSink?.warn(
                "rustore_push_runtime_init_skipped",
                mapOf("reason" to "empty_project_id"),
            )
            return false
        }
        return synchronized(this) {
            runCatching {
                // One caller at a time gets here, and the flag is set only once init has returned,
                // so concurrent callers do not init twice and the fast path never sees an unfinished init.
                if (!initialized.get()) {
                    RuStorePushClient.init(
                        context = app,
                        projectId = project,
                        logger = DefaultLogger(),
                        testMode = testMode,
                    )
                    initialized.set(true)
                    logSink?.info(
                        "rustore_push_runtime_initialized",
                        mapOf(
                            "project_id" to project,
                            "test_mode" to testMode.toString(),
                        ),
                    )
                }
                // Also reached when the flag was already set by another caller.
                true
            }.onFailure { error ->
                initialized.set(false)
                // By now the flag is false again, so the next call retries init.
                logSink?.warn(
                    "rustore_push_runtime_init_failed",
                    mapOf(
                        "type" to error.javaClass.simpleName,
                        "message" to (error.message ?: "null"),
                    ),
                )
            }.getOrDefault(false)
        }
    }
}
