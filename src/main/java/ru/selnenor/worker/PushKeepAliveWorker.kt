/*
 * Keeps a periodic WorkManager job switched off. Calling schedule only cancels the unique work,
 * and any run that was already enqueued also cancels that same unique work before it reports
 * success.
 */
package ru.selnenor.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters

/**
 * Legacy worker kept only so that stale enqueued work cancels itself when it runs.
 */
class PushKeepAliveWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        Log.w(TAG, "Legacy keep-alive worker invoked; cancelling periodic work without restarting push")
        cancel(applicationContext)
        // Returning success rather than retry keeps WorkManager from scheduling this run again
        // with backoff.
        return Result.success()
    }

    companion object {
        private const val TAG = "PushKeepAlive"
        private const val WORK_NAME = "push_keep_alive"

        /**
         * Callers that still ask for scheduling get a cancellation instead, so this method never
         * enqueues work.
         */
        fun schedule(context: Context) {
            cancel(context)
            Log.i(TAG, "Push keep-alive scheduling disabled to reduce idle battery drain")
        }

        fun cancel(context: Context) {
            // The cancellation is keyed only by name, so it does nothing when no such work exists.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.i(TAG, "Legacy push keep-alive work cancelled")
        }
    }
}
