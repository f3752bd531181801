package ru.selnenor.chat.core.sync

/** Executes a single outbox operation. */
interface OutboxExecutor {
    /**
     * Outcome comes as a Result; onPermanentFailure defaults to doing nothing.
     */
    suspend fun execute(op: OutboxOperation): Result<Unit>

    /** Called when an operation has failed permanently. */
    suspend fun onPermanentFailure(op: OutboxOperation) {}
}
