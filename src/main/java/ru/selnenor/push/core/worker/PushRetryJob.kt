package ru.selnenor.push.core.worker

/**
 * Common contract for retry jobs run by WorkManager.
 */
interface PushRetryJob {
    /**
     * True means registration succeeded; the worker then cancels both retry works for its
     * transport.
     */
    suspend fun tryRegisterNow(): Boolean
}
