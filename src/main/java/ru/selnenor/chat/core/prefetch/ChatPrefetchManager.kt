package ru.selnenor.chat.core.prefetch

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.database.dao.ChatPrefetchStateDao
import ru.selnenor.chat.core.database.entity.ChatPrefetchStateEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.repository.ChatRepository

/**
 * Background prefetch of message history for rooms the user is likely to open.
 *
 * Design:
 *  - A single FIFO queue (Channel.UNLIMITED) feeds a single worker coroutine on Dispatchers.IO.
 *  - Per room the worker first loads the newest page, then walks older history from the
 *    persisted oldestTs (resume-aware via ChatPrefetchStateEntity) up to a page cap.
 *  - Queue dedupes by roomId (enqueuedRooms set); enqueueInternal does nothing for rooms in
 *    completedAt (in-memory completion table for the lifetime of the process; persistent
 *    resume state is kept via prefetchStateDao).
 *  - Fetch errors do NOT stop the worker — the room is logged as failed and the loop continues.
 *  - Auth check runs before each page. If auth is lost mid-flight, the current room is aborted
 *    and the worker continues with the next item.
 */
class ChatPrefetchManager(
    private val chatDao: ChatDao,
    private val chatRepository: ChatRepository,
    private val logger: ChatCoreLogger,
    private val isAuthenticated: suspend () -> Boolean,
    private val prefetchStateDao: ChatPrefetchStateDao? = null,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val queue = Channel<String>(Channel.UNLIMITED)
    private val started = AtomicBoolean(false)

    /** rooms currently queued or being worked on — prevents duplicate enqueue */
    private val enqueuedRooms = ConcurrentHashMap.newKeySet<String>()

    /** roomId → SystemClock.elapsedRealtime() when the last successful prefetch pass completed. */
    private val completedAt = ConcurrentHashMap<String, Long>()

    fun start() {
        // compareAndSet makes repeated start() calls launch only one worker.
        if (!started.compareAndSet(false, true)) return
        scope.launch { worker() }
    }

    /**
     * Seed the queue with the most recent rooms from the local cache. Cheap even when nothing
     * has changed because enqueueInternal deduplicates by completedAt and enqueuedRooms.
     */
    fun primeFromCache(limit: Int = 10) {
        scope.launch {
            // A DAO failure is treated as an empty list, so nothing is enqueued.
            val ids = runCatching { chatDao.getTopRoomIdsByRecency(limit) }.getOrNull().orEmpty()
            logger.i("ChatPrefetch", "event=prefetch_primed_from_cache count=${ids.size} limit=$limit")
            ids.forEach { enqueueInternal(it) }
        }
    }

    /**
     * Enqueue a room for prefetch. Very cheap and safe to call repeatedly.
     */
    fun enqueue(roomId: String) {
        enqueueInternal(roomId)
    }

    private fun enqueueInternal(roomId: String) {
        if (roomId.isBlank()) return
        // Checking completedAt before adding to enqueuedRooms keeps completed rooms out of the
        // queue for the rest of the process.
        if (completedAt.containsKey(roomId)) return
        if (!enqueuedRooms.add(roomId)) return
        // On an unlimited channel this send only fails if the channel is closed. Items sent before
        // start() simply wait for the worker.
        queue.trySend(roomId)
    }

    /** True if a prefetch pass for this room completed successfully in this process. */
    fun wasPrefetched(roomId: String): Boolean = completedAt.containsKey(roomId)

    /**
     * How long ago was the last prefetch for this room, in ms. Returns null if never prefetched.
     */
    fun prefetchAgeMs(roomId: String): Long? {
        val ts = completedAt[roomId] ?: return null
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the computed age.
        return SystemClock.elapsedRealtime() - ts
    }

    private suspend fun worker() {
        for (roomId in queue) {
            try {
                prefetchRoom(roomId)
            } finally {
                // Removing the room in finally, even on exception or cancellation, lets it be
                // enqueued again later.
                enqueuedRooms.remove(roomId)
            }
        }
    }

    private suspend fun prefetchRoom(roomId: String) {
        // Skip rooms completed since they were queued.
        if (completedAt.containsKey(roomId)) return

        // Check auth at the start.
        if (!isAuthenticated()) {
            logger.i("ChatPrefetch", "event=prefetch_skip_no_auth room_id=${roomId.take(8)}")
            return
        }

        val startedAtMs = SystemClock.elapsedRealtime()
        val result = RoomProgress()

        // Read persisted progress (oldestTs and done flag).
        val persistedState = prefetchStateDao?.let {
            runCatching { it.get(roomId) }.getOrNull()
        }
        // A room already marked done still refreshes its newest page in phase 1. Only the deep
        // walk is skipped.
        val isAlreadyDone = persistedState?.done == true

        /*
         * Phase 1 — load the newest 30 messages first.
         */
        val phase1NewestTs = if (isAuthenticated()) {
            fetchPage(
                progress = result,
                roomId = roomId,
                beforeTimestamp = null,
                limit = 30,
            )?.lastOrNull()
        } else {
            result.error = "auth_lost"
            null
        }

        /*
         * Phase 2 — walk older history from persisted oldestTs (resume), falling back to the
         * phase 1 cursor. If room is already marked done, skip.
         */
        var cursor: String? = null
        if (!isAlreadyDone && !result.failed && result.error == null) {
            // A persisted oldestTs takes priority, so a later process resumes where the previous
            // one stopped instead of re-walking from the newest page. If phase 1 failed, cursor
            // stays null and the loop is skipped.
            cursor = persistedState?.oldestTs ?: phase1NewestTs
        }

        // Cap on the total number of non-empty pages fetched for a room (phase 1 included).
        val maxPages = 10
        // pages already includes the phase 1 page. With the cap of 10, one pass fetches at most 30
        // + 9 × 100 = 930 messages.
        while (result.hasMore && result.pages < maxPages && cursor != null) {
            // Auth check before every page fetch.
            if (!isAuthenticated()) {
                result.error = "auth_lost"
                break
            }

            val response = fetchPage(
                progress = result,
                roomId = roomId,
                beforeTimestamp = cursor,
                limit = 100,
            )

            // Stop on failure or an empty page; otherwise advance the cursor.
            val nextCursor = response?.firstOrNull() ?: break
            cursor = nextCursor

            // Persist progress after each successful page.
            runCatching {
                // Progress is saved after every page, so an abort from auth loss, failure or
                // process death loses at most one page of progress.
                prefetchStateDao?.upsert(
                    ChatPrefetchStateEntity(
                        chatId = roomId,
                        oldestTs = cursor,
                        done = false,
                    )
                )
            }
        }

        // Mark as done only when no more history remains, the pass did not fail or lose auth,
        // and the room wasn't already done at start.
        if (!isAlreadyDone && !result.hasMore && !result.failed && result.error == null) {
            runCatching {
                prefetchStateDao?.upsert(
                    ChatPrefetchStateEntity(
                        chatId = roomId,
                        oldestTs = cursor,
                        done = true,
                    )
                )
            }
        }

        val durationMs = SystemClock.elapsedRealtime() - startedAtMs

        // Hitting the page cap still counts as success. The room will not be re-queued in this
        // process, and the persisted oldestTs lets a later process continue.
        if (!result.failed && result.error == null) {
            // Mark as completed only when the pass did not fail.
            completedAt[roomId] = SystemClock.elapsedRealtime()
            logger.i(
                "ChatPrefetch",
                "event=prefetch_room_ok room_id=${roomId.take(8)} " +
                    "count=${result.count} pages=${result.pages} " +
                    "has_more=${result.hasMore} duration_ms=$durationMs " +
                    "deep_skipped=$isAlreadyDone resumed=${!isAlreadyDone && persistedState?.oldestTs != null}",
            )
        } else {
            logger.w(
                "ChatPrefetch",
                "event=prefetch_room_failed room_id=${roomId.take(8)} " +
                    "count=${result.count} pages=${result.pages} " +
                    "duration_ms=$durationMs err=${result.error}",
            )
        }
    }

    /**
     * Fetch one page of messages. Returns a single-element list with the createdAt of the page's
     * last message, an empty list for an empty page, or null on failure.
     */
    private suspend fun fetchPage(
        progress: RoomProgress,
        roomId: String,
        beforeTimestamp: String?,
        limit: Int,
    ): List<String?>? {
        val io = runCatching { chatRepository.getMessages(roomId, beforeTimestamp, limit) }
        val inner = io.getOrNull()
        // Failure can come from the call itself throwing or from the Result it returns. error may
        // stay null when the exception has no message, so failed is what reliably marks the pass
        // as failed.
        if (io.isFailure || inner == null || inner.isFailure) {
            progress.error = io.exceptionOrNull()?.message ?: inner?.exceptionOrNull()?.message
            progress.failed = true
            return null
        }
        val response = inner.getOrNull()
        val messages = response?.messages.orEmpty()
        if (messages.isEmpty()) {
            // An empty page adds nothing to pages and ends the history walk, so a room whose
            // history is exhausted can be marked done.
            progress.hasMore = false
            return emptyList()
        }
        progress.count += messages.size
        progress.pages += 1
        progress.hasMore = response?.hasMore == true
        // The elvis falls back to the first message only when the last one has a null createdAt.
        // The element can still be null, and a null element ends the phase 2 loop just as an empty
        // page does.
        return listOf(messages.lastOrNull()?.createdAt ?: messages.first().createdAt)
    }

    private class RoomProgress {
        var count: Int = 0
        var pages: Int = 0
        var hasMore: Boolean = true
        var failed: Boolean = false
        var error: String? = null
    }
}
