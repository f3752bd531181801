package ru.selnenor.chat.core.sync

import ru.selnenor.chat.core.database.dao.SyncStateDao
import ru.selnenor.chat.core.database.entity.SyncStateEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger

/**
 * Sync state machine driving [SyncApi.difference] and persisting
 * `last_ack_seq` to Room.
 *
 * State semantics:
 *   - `ok`    : delta applied; loop ended (caught up).
 *   - `slice` : advance last_ack_seq to new_seq, fetch another page.
 *   - `reset` : advance last_ack_seq to current_seq and report a reset.
 *
 * The caller supplies the `Authorization: Bearer <access>` value; the
 * `Bearer ` prefix is added when missing. An empty device id is reported
 * as Failed without calling the endpoint.
 */
class SyncRepository(
    private val api: SyncApi,
    private val syncStateDao: SyncStateDao,
    private val dispatcher: SyncEventDispatcher? = null,
    private val logger: ChatCoreLogger = ChatCoreLogger.AndroidLogger,
) {

    sealed class LoopResult {
        /** Loop terminated normally with the cursor at [finalSeq]. */
        data class Caught(
            val totalEvents: Int,
            val iterations: Int,
            val finalSeq: Long,
        ) : LoopResult()

        /** Empty device id, a failed difference call or an unknown server state. */
        data class Failed(
            val iterations: Int,
            val cause: Throwable,
        ) : LoopResult()

        /** Server signaled RESET; carries the reset cause and the new baseline seq. */
        data class Reset(
            val cause: String?,
            val newBaselineSeq: Long,
        ) : LoopResult()
    }

    /**
     * Run the difference state machine until `OK` (caught up), a reset or an error.
     * Bounded by [MAX_ITERATIONS] to avoid a runaway cycle if the server
     * claims SLICE indefinitely.
     */
    suspend fun runDifferenceLoop(deviceId: String, bearer: String): LoopResult {
        // isBlank also rejects ids made only of whitespace.
        if (deviceId.isBlank()) {
            logger.w(TAG, "event=sync_loop_skip reason=empty_device_id")
            return LoopResult.Failed(iterations = 0, cause = IllegalArgumentException("empty device_id"))
        }

        // Normalize the token into an Authorization header value.
        val auth = if (bearer.startsWith("Bearer ")) bearer else "Bearer $bearer"

        // Ensures a state row exists before the loop reads or advances the cursor.
        ensureStateRow()
        var iterations = 0
        var totalEvents = 0
        var lastSuccessfullySynced = 0L

        // At most 20 calls of 500 events each, so up to 10,000 events are pulled per run.
        while (iterations < MAX_ITERATIONS) {
            iterations++
            val requestStartMs = System.currentTimeMillis()

            // The cursor is read back from the database on every pass, so a slice that advanced it
            // makes the next request start from the new value. For example, last_ack_seq 100 with
            // a slice new_seq of 600 makes the next call send 600.
            val state = syncStateDao.get()
            val lastSeq = state?.lastAckSeq ?: 0L

            val resp = try {
                api.difference(
                    auth,
                    deviceId,
                    SyncApi.DifferenceRequest(
                        device_id = deviceId,
                        last_seq = lastSeq,
                        limit = LIMIT_PER_CALL,
                    ),
                )
            } catch (t: Throwable) {
                logger.e(TAG, "event=sync_difference_failed iter=$iterations " +
                    "last_seq=$lastSeq type=${t.javaClass.simpleName} message=${t.message}")
                // The cursor is left untouched, and iterations counts the failed call.
                return LoopResult.Failed(iterations = iterations, cause = t)
            }

            totalEvents += resp.events.size
            val latency = System.currentTimeMillis() - requestStartMs

            logger.i(
                TAG,
                "event=sync_difference_${resp.state} iter=$iterations last_seq=$lastSeq " +
                    "new_seq=${resp.new_seq} current_seq=${resp.current_seq} " +
                    "count=${resp.events.size} latency_ms=$latency",
            )

            // Events are dispatched before advanceLastAckSeq, so if dispatch
            // throws, the exception leaves this method and the cursor stays
            // where it was; the next cycle fetches the same range again.
            //
            // Skip dispatch if dispatcher is unwired.
            dispatcher?.dispatchAll(resp.events)

            // States are matched case-sensitively, so an uppercase "OK" falls through to the
            // unknown-state branch.
            when (resp.state) {
                "ok" -> {
                    // Caught up. If new_seq is beyond last_ack_seq we have
                    // events to ACK; otherwise the cursor doesn't move.
                    if (resp.new_seq > lastSeq) {
                        syncStateDao.advanceLastAckSeq(resp.new_seq, System.currentTimeMillis())
                        return LoopResult.Caught(
                            totalEvents = totalEvents,
                            iterations = iterations,
                            finalSeq = resp.new_seq,
                        )
                    }
                    // Nothing new was acknowledged, so the result carries the cursor as read at
                    // the start of this pass.
                    return LoopResult.Caught(
                        totalEvents = totalEvents,
                        iterations = iterations,
                        finalSeq = lastSeq,
                    )
                }

                "slice" -> {
                    // More events to fetch.
                    if (resp.new_seq > lastSeq) {
                        // The cursor only moves forward. A slice whose new_seq is not above
                        // lastSeq leaves it in place, and the loop repeats the same request until
                        // the cap.
                        syncStateDao.advanceLastAckSeq(resp.new_seq, System.currentTimeMillis())
                        lastSuccessfullySynced = resp.new_seq
                    }
                }

                "reset" -> {
                    // Move the cursor to current_seq and let the caller
                    // decide what to do via LoopResult.Reset.
                    if (resp.current_seq > 0L) {
                        // A current_seq of 0 or less leaves the stored cursor unchanged, but it is
                        // still reported as the new baseline.
                        syncStateDao.advanceLastAckSeq(resp.current_seq, System.currentTimeMillis())
                    }
                    logger.w(
                        TAG,
                        "event=sync_difference_reset cause=${resp.reset_cause ?: ""} " +
                            "new_baseline_seq=${resp.current_seq}",
                    )
                    return LoopResult.Reset(resp.reset_cause, resp.current_seq)
                }

                else -> {
                    logger.w(TAG, "event=sync_difference_unknown_state state=${resp.state}")
                    return LoopResult.Failed(iterations = iterations, cause = IllegalStateException("unknown state=${resp.state}"))
                }
            }
        }

        // Iteration cap reached; return whatever was processed.
        logger.w(TAG, "event=sync_difference_max_iterations iterations=$iterations total_events=$totalEvents")
        // finalSeq here is the last value a slice advanced the cursor to during this call. It is 0
        // if no slice moved it, so it can differ from the stored cursor.
        return LoopResult.Caught(totalEvents, iterations, lastSuccessfullySynced)
    }

    private suspend fun ensureStateRow() {
        if (syncStateDao.get() == null) {
            syncStateDao.upsert(SyncStateEntity())
        }
    }

    companion object {
        private const val TAG = "SyncRepo"
        /** Number of events requested per difference call. */
        private const val LIMIT_PER_CALL = 500
        /** Hard cap on loop iterations — protects against pathological server state. */
        private const val MAX_ITERATIONS = 20
    }
}
