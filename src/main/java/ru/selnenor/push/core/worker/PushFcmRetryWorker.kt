/*
 * Retries push registration in the background for either the Google or the RuStore transport
 * through a PushRetryJob the host wires into the companion. schedule enqueues a unique 15-minute
 * periodic request and scheduleOneTime enqueues a unique one-shot with exponential backoff, and
 * both pass the transport in the input data. doWork picks the job by transport and calls
 * tryRegisterNow. On success it cancels both unique works for that transport. The jobs and the log
 * sink are static volatile fields, so the setters must run before a worker executes, or runs are
 * logged as not wired.
 */
package ru.selnenor.push.core.worker

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import ru.selnenor.push.core.PushLogSink

/**
 * WorkManager worker that runs the [PushRetryJob] for Google FCM or RuStore.
 *
 * Уникальные авто-повторы (период 15 мин + one-shot) задаются константами ниже.
 */
class PushFcmRetryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing transport falls back to Google, and any value other than the RuStore one also
        // uses retryJob and the Google work names.
        val transport = inputData.getString(INPUT_KEY_TRANSPORT) ?: TRANSPORT_GOOGLE
        val inputOneTime = inputData.getBoolean(INPUT_KEY_ONE_TIME, false)
        val job =
            when (transport) {
                TRANSPORT_RUSTORE -> ruStoreRetryJob
                else -> retryJob
            }
        val sink = logSink
        // No job has been set yet for this transport. The one-shot returns retry so backoff brings
        // it back later, while the periodic run returns success and waits for its next period.
        if (job == null) {
            logEvent(
                sink,
                warn = true,
                event = "push_retry_worker_run",
                fields =
                    mapOf(
                        "job_not_wired" to "true",
                        "transport" to transport,
                        "one_time" to inputOneTime.toString(),
                    ),
            )
            return if (inputOneTime) {
                Result.retry()
            } else {
                Result.success()
            }
        }
        logEvent(
            sink,
            warn = false,
            event = "push_retry_worker_run",
            fields =
                mapOf(
                    "transport" to transport,
                    "one_time" to inputOneTime.toString(),
                    "run_attempt" to runAttemptCount.toString(),
                ),
        )
        // An exception from tryRegisterNow is logged and counted as a false result, so a throwing
        // job follows the same retry rules as a failed one.
        val ok =
            runCatching { job.tryRegisterNow() }
                .getOrElse { e ->
                    logEvent(
                        sink,
                        warn = true,
                        event = "push_retry_worker_exception",
                        fields =
                            mapOf(
                                "type" to e.javaClass.simpleName,
                                "msg" to (e.message ?: "null"),
                                "transport" to transport,
                                "one_time" to inputOneTime.toString(),
                            ),
                    )
                    false
                }
        if (ok) {
            logEvent(
                sink,
                warn = false,
                event = "push_retry_worker_succeeded",
                fields = mapOf("transport" to transport, "one_time" to inputOneTime.toString()),
            )
            // Both unique works for this transport are cancelled, which is the same pair of
            // cancels as cancel() but without its log line.
            val wm = WorkManager.getInstance(applicationContext)
            wm.cancelUniqueWork(oneTimeWorkName(transport))
            wm.cancelUniqueWork(periodicWorkName(transport))
            return Result.success()
        }
        // runAttemptCount starts at 0. With a limit of 5, runs 0 through 4 retry and the sixth
        // run, with count 5, gives up. The periodic path never gives up.
        val giveUpOneShot = inputOneTime && runAttemptCount >= MAX_ONE_TIME_ATTEMPTS
        logEvent(
            sink,
            warn = true,
            event = "push_retry_worker_failed",
            fields =
                mapOf(
                    "transport" to transport,
                    "one_time" to inputOneTime.toString(),
                    "run_attempt" to runAttemptCount.toString(),
                    "give_up" to giveUpOneShot.toString(),
                ),
        )
        // A failed periodic run returns success and waits for its next period. A failed one-shot
        // returns retry until the limit, then returns success so it stops without being marked
        // failed.
        return when {
            giveUpOneShot -> Result.success()
            inputOneTime -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        const val TRANSPORT_GOOGLE = "google"
        const val TRANSPORT_RUSTORE = "rustore"

        private const val INPUT_KEY_TRANSPORT = "transport"
        private const val INPUT_KEY_ONE_TIME = "one_time"
        private const val TAG = "PushFcmRetry"
        /**
         * Compared against runAttemptCount in doWork, which counts from 0.
         */
        private const val MAX_ONE_TIME_ATTEMPTS = 5

        /**
         * Each transport has its own pair of unique names, so scheduling or cancelling one
         * transport leaves the other alone.
         */
        private fun periodicWorkName(transport: String): String =
            when (transport) {
                TRANSPORT_RUSTORE -> RUSTORE_WORK_NAME
                else -> WORK_NAME
            }

        private fun oneTimeWorkName(transport: String): String =
            when (transport) {
                TRANSPORT_RUSTORE -> RUSTORE_ONE_TIME_WORK_NAME
                else -> ONE_TIME_WORK_NAME
            }

        /**
         * A null value means no job is wired for that transport. doWork reads these fields on each
         * run.
         */
        @Volatile
        private var retryJob: PushRetryJob? = null

        @Volatile
        private var ruStoreRetryJob: PushRetryJob? = null

        /**
         * Optional sink for retry worker logs; Logcat is used when it is null.
         */
        @Volatile
        private var logSink: PushLogSink? = null

        fun setRetryJob(job: PushRetryJob?) {
            retryJob = job
        }

        fun setRuStoreRetryJob(job: PushRetryJob?) {
            ruStoreRetryJob = job
        }

        fun setLogSink(sink: PushLogSink?) {
            logSink = sink
        }

        /**
         * Public names of the unique works. doWork, schedule, scheduleOneTime and cancel all
         * resolve them through periodicWorkName and oneTimeWorkName.
         */
        const val WORK_NAME = "push_fcm_retry"
        const val ONE_TIME_WORK_NAME = "push_fcm_retry_once"
        const val RUSTORE_WORK_NAME = "push_rustore_retry"
        const val RUSTORE_ONE_TIME_WORK_NAME = "push_rustore_retry_once"

        /**
         * Uses the KEEP policy, so while a periodic request under this name exists, repeat calls
         * are ignored and keep the existing schedule and input data. Runs only with a connected
         * network.
         */
        fun schedule(context: Context, transport: String = TRANSPORT_GOOGLE) {
            val periodic =
                PeriodicWorkRequestBuilder<PushFcmRetryWorker>(
                    15,
                    TimeUnit.MINUTES,
                    )
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setInputData(
                        workDataOf(
                            INPUT_KEY_TRANSPORT to transport,
                        ),
                    )
                    .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                periodicWorkName(transport),
                ExistingPeriodicWorkPolicy.KEEP,
                periodic,
            )
            // This line is logged even when KEEP left an existing request in place.
            Log.i(TAG, "event=push_retry_worker_scheduled transport=$transport period_min=15")
        }

        /**
         * One-shot retry as soon as network constraints are met.
         * Expedited: [OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST] при исчерпании квоты.
         */
        fun scheduleOneTime(context: Context, transport: String = TRANSPORT_GOOGLE) {
            // The backoff applies when doWork returns retry. Exponential backoff starting at 1
            // minute gives delays of about 1, 2, 4 and 8 minutes between attempts.
            val builder =
                OneTimeWorkRequestBuilder<PushFcmRetryWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    ).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                    .setInputData(
                        workDataOf(
                            INPUT_KEY_TRANSPORT to transport,
                            INPUT_KEY_ONE_TIME to true,
                        ),
                    )
            // Expedited work is requested only on API 31 and above. On older versions this stays
            // an ordinary one-time request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            val oneShot = builder.build()
            // The REPLACE policy cancels any pending or running one-shot under this name and
            // starts a fresh request, so runAttemptCount and the backoff begin again at zero.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                oneTimeWorkName(transport),
                ExistingWorkPolicy.REPLACE,
                oneShot,
            )
            Log.i(
                TAG,
                "event=push_retry_once_scheduled transport=$transport backoff=exponential initial_min=1 policy=replace",
            )
        }

        /**
         * Stops push retries after registration succeeds (unique one-time and periodic).
         */
        fun cancel(context: Context, transport: String = TRANSPORT_GOOGLE) {
            // The log reason is always registration_succeeded, whatever the caller's reason for
            // cancelling.
            val wm = WorkManager.getInstance(context.applicationContext)
            wm.cancelUniqueWork(oneTimeWorkName(transport))
            wm.cancelUniqueWork(periodicWorkName(transport))
            Log.i(
                TAG,
                "event=push_retry_worker_cancelled transport=$transport reason=registration_succeeded",
            )
        }

        private fun logEvent(
            sink: PushLogSink?,
            warn: Boolean,
            event: String,
            fields: Map<String, String>,
        ) {
            // Flattens the fields into one line in map order. For example, transport=google and
            // one_time=false give "event=push_retry_worker_run transport=google one_time=false".
            val msg = "event=$event ${fields.entries.joinToString(" ") { "${it.key}=${it.value}" }}"
            if (warn) {
                sink?.warn(event, fields) ?: Log.w(TAG, msg)
            } else {
                sink?.info(event, fields) ?: Log.i(TAG, msg)
            }
        }
    }
}
