package ru.selnenor.chat.core.sync

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.database.dao.OutboxDao
import ru.selnenor.chat.core.database.entity.OutboxEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger

/**
 * Generic scheduler over the `outbox` table: the delivery loop for
 *  queued mutating operations (mark as read, react, unreact, send text).
 *
 *  Rows are drained when [kick] is called, when the DAO reports ready
 *  pending rows, or when the network comes back ([onNetworkAvailable]).
 *
 *  Failure policy is centralised here: exponential backoff with
 *  ([MAX_BACKOFF_MS] cap), [MAX_ATTEMPTS] bound. After that the row
 *  is marked FAILED and the executor is notified
 *  (see [OutboxExecutor.onPermanentFailure]).
 *
 *  Concurrency:
 *   - a single loop drains rows one at a time; each row is claimed
 *     atomically before it is executed.
 *   - wakes via a conflated [Channel] signal, so concurrent [kick]
 *     calls coalesce into one pass.
 */
class OutboxWorker(
    private val outboxDao: OutboxDao,
    private val executor: OutboxExecutor,
    private val gson: Gson = Gson(),
    private val logger: ChatCoreLogger = ChatCoreLogger.AndroidLogger,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    enum class State { Idle, Running }

    /**
     *  Worker phase: [State.Running] between [start] and [stop].
     */
    private val _state = MutableStateFlow(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     *  `Channel(CONFLATED)` — racing kicks don't queue up (we only
     *  care about "drain ASAP").
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    @Volatile private var started = false
    @Volatile private var mainJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     *  Idempotent: calling [start] on an already-started worker is
     *  a no-op.
     */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        _state.value = State.Running
        logger.i(TAG, "event=outbox_worker_started")
        mainJob = scope.launch { runForever() }
    }

    @Synchronized
    fun stop() {
        if (!started) return
        started = false
        mainJob?.cancel()
        mainJob = null
        _state.value = State.Idle
        logger.i(TAG, "event=outbox_worker_stopped")
    }

    /** Manual wake — drain ASAP. Safe to call from any thread. */
    fun kick() {
        // Kicks before start() or after stop() are dropped, not buffered.
        if (!started) return
        wake.trySend(Unit)
    }

    /**
     *  Transport is reachable again: clears the retry windows of waiting
     *  ops so they drain now instead of after their computed delay.
     */
    fun onNetworkAvailable() {
        if (!started) return
        scope.launch {
            outboxDao.resetRetryWindows(clock())
            logger.i(TAG, "event=outbox_network_available_drain")
            wake.trySend(Unit)
        }
    }

    private suspend fun runForever() = coroutineScope {
        // Recover ops left in flight by a previous run.
        val recovered = runCatching { outboxDao.resetInFlight() }.getOrDefault(0)
        if (recovered > 0) {
            logger.w(TAG, "event=outbox_in_flight_recovered count=$recovered")
        }

        // Reactive trigger: whenever pending appears, drain.
        launch {
            outboxDao.observePendingReadyCount()
                .distinctUntilChanged()
                .collect { count ->
                    if (count > 0) wake.trySend(Unit)
                }
        }

        while (true) {
            // Wait for ANY trigger (kick, delayed retry wake, or reactive insert).
            wake.receive()
            drainOnce()
        }
    }

    private suspend fun drainOnce() {
        // stop() ends the pass after the current row rather than mid-row.
        while (started) {
            val nowMs = clock()
            val candidate = findNextReady(nowMs) ?: return
            processOne(candidate)
        }
    }

    /**
     *  Pick the next ready op. `send_message` keeps strict FIFO: only the
     *  oldest pending message is considered. The other operation types are
     *  checked independently, so a message waiting on backoff doesn't block them.
     */
    private suspend fun findNextReady(nowMs: Long): OutboxEntity? {
        val message = outboxDao.oldestPending("send_message")
        // If the oldest message is not yet due, newer messages are not considered, which keeps
        // send order. Other op types can still run.
        if (message != null && message.nextRetryAt <= nowMs) return message
        for (opType in arrayOf("read_up_to", "reaction_put", "reaction_remove", "reactions_mark_seen")) {
            val ready = outboxDao.nextReady(nowMs, opType)
            if (ready != null) return ready
        }
        return null
    }

    private suspend fun processOne(row: OutboxEntity) {
        // Atomic claim: ensures no other coroutine sees the same row.
        val claimed = outboxDao.claim(row.id)
        // claim returns the number of rows it updated. Zero means the row is no longer claimable,
        // so it is skipped untouched.
        if (claimed == 0) return  // somebody else got it

        val op = OutboxOperation.decode(row, gson)
        if (op == null) {
            // Unrecoverable schema drift / corruption — mark FAILED to
            //  avoid spinning.
            logger.e(TAG, "event=outbox_op_undecodable id=${row.id} type=${row.operationType}")
            // This counts as one attempt so the stored count reflects the pass that failed to
            // decode it.
            outboxDao.markFailed(row.id, row.attempts + 1, "undecodable_payload")
            return
        }
        val newAttempts = row.attempts + 1
        val t0 = clock()
        // A thrown exception and a returned failed Result both become a failure here, so every
        // error takes the same path below.
        val result = runCatching { executor.execute(op) }.getOrElse { Result.failure(it) }
        if (result.isSuccess) {
            outboxDao.deleteById(row.id)
            val latencyMs = clock() - t0
            logger.i(TAG, "event=outbox_op_applied id=${row.id} type=${row.operationType} attempts=$newAttempts latency_ms=$latencyMs")
            return
        }

        val err = result.exceptionOrNull()
        val errClass = err?.javaClass?.simpleName ?: "Unknown"
        // The message is limited to 120 characters to bound what is stored and logged per failure.
        val errTag = "$errClass:${err?.message.orEmpty().take(120)}"

        // Transport failure (IOException): park WITHOUT burning an attempt, so
        // a long offline period doesn't exhaust the attempt budget.
        if (err is IOException) {
            val parkMs = NETWORK_PARK_MS
            // This passes row.attempts, not newAttempts, so a transport error leaves the stored
            // count unchanged.
            outboxDao.markPendingAgain(
                row.id,
                row.attempts,
                errTag,
                clock() + parkMs,
            )
            logger.w(
                TAG,
                "event=outbox_op_network_park id=${row.id} type=${row.operationType} " +
                    "park_ms=$parkMs err=$errTag",
            )
            // Wake the loop again once the park window has passed.
            scope.launch {
                delay(parkMs)
                if (started) wake.trySend(Unit)
            }
            // Idle briefly so a still-satisfiable row can't reselect in a tight
            // loop. NOT the park window — the nextRetryAt gate above owns that.
            delay(RETRY_YIELD_MS)
            return
        }

        // With MAX_ATTEMPTS = 12, the twelfth non-transport failure marks the row FAILED, so it
        // gets at most eleven backoff retries.
        if (newAttempts >= MAX_ATTEMPTS) {
            outboxDao.markFailed(row.id, newAttempts, errTag)
            // The row is already FAILED before the callback runs, and a throwing callback cannot
            // abort the drain loop.
            runCatching { executor.onPermanentFailure(op) }
            logger.e(TAG, "event=outbox_op_permanent_failure id=${row.id} type=${row.operationType} attempts=$newAttempts err=$errTag")
            return
        }

        // Retry with backoff.
        val backoffMs = computeBackoff(newAttempts)
        val nextAt = clock() + backoffMs
        outboxDao.markPendingAgain(row.id, newAttempts, errTag, nextAt)
        logger.w(TAG, "event=outbox_op_retry id=${row.id} type=${row.operationType} attempts=$newAttempts next_retry_in_ms=$backoffMs err=$errTag")
        // Schedule a delayed wake so the row is retried once its backoff
        //  has elapsed.
        scope.launch {
            delay(backoffMs)
            if (started) wake.trySend(Unit)
        }
        delay(RETRY_YIELD_MS)
    }

    /** Exponential backoff: `1s, 2s, 4s, 8s, …` capped at [MAX_BACKOFF_MS]. */
    private fun computeBackoff(attempt: Int): Long {
        // The shift is clamped to 0..10, so the backoff cannot overflow for large attempt counts.
        // For example, attempt 1 gives 1,000 ms, attempt 4 gives 8,000 ms, attempt 9 gives 256,000
        // ms, and attempt 10 gives 512,000 ms, which the cap cuts to 300,000 ms.
        val step = (attempt - 1).coerceIn(0, 10)
        val raw = INITIAL_BACKOFF_MS shl step
        return minOf(raw, MAX_BACKOFF_MS)
    }

    companion object {
        private const val TAG = "OutboxWorker"
        private const val MAX_ATTEMPTS = 12
        private const val INITIAL_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 5 * 60_000L
        /**
         * Short pause after parking or rescheduling a row so the drain
         * loop doesn't spin.
         */
        private const val RETRY_YIELD_MS = 10L

        /**
         * Fixed park when the failure is a transport error rather than a
         * server verdict. Such failures keep [OutboxEntity.attempts]
         * unchanged; [onNetworkAvailable] clears this same gate.
         */
        private const val NETWORK_PARK_MS = 60_000L
    }
}
