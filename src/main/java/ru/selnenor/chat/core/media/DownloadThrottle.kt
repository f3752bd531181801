package ru.selnenor.chat.core.media

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ограничитель скорости скачивания по схеме token-bucket: квота пополняется со скоростью
 * [bytesPerSec] и не превышает [burstBytes].
 */
class DownloadThrottle(
    /** Скорость пополнения квоты, байт/сек. */
    private val bytesPerSec: Long,
    /** Максимальный объём квоты «пачкой», до которого запросы проходят без задержки. */
    private val burstBytes: Long = bytesPerSec,
) {
    companion object {
        const val FREE_BURST_BYTES = 4L * 1024 * 1024
        const val FREE_BYTES_PER_SEC = FREE_BURST_BYTES
        /** Порог ожидания (мс), начиная с которого задержку стоит показать пользователю. */
        const val NOTICE_WAIT_THRESHOLD_MS = 2_000L
    }

    private val mutex = Mutex()
    /**
     * The bucket starts full, so the first burstBytes pass with no delay.
     */
    private var tokens = burstBytes
    private var lastRefillMs = System.currentTimeMillis()

    /**
     * Ждёт, пока `bytes` влезет в квоту, списывает её и возвращает суммарное время ожидания
     * (мс, 0, если ждать не пришлось).
     */
    suspend fun acquire(bytes: Long): Long {
        if (bytes <= 0) return 0L
        var waited = 0L
        while (true) {
            val wait = mutex.withLock {
                refillLocked()
                // A request larger than burstBytes waits for a full bucket and leaves it in debt.
                val target = bytes.coerceAtMost(burstBytes)
                if (tokens >= target) {
                    tokens -= bytes
                    // The return leaves acquire directly from inside withLock, and the mutex is
                    // still released. It yields the total time already waited.
                    return waited
                }
                val needed = target - tokens
                ((needed * 1000L) / bytesPerSec).coerceAtLeast(10L)
            }
            // Sleep outside the lock so other callers can refill and acquire meanwhile. After
            // waking, the check is repeated.
            delay(wait)
            waited += wait
        }
    }

    private fun refillLocked() {
        val now = System.currentTimeMillis()
        val delta = now - lastRefillMs
        if (delta <= 0) return
        // Integer division. For example, 3 ms at 100 B/s adds 0, so the method returns without
        // moving lastRefillMs.
        val added = (delta * bytesPerSec) / 1000L
        if (added <= 0) return
        tokens = (tokens + added).coerceAtMost(burstBytes)
        // Время сдвигаем только при реальном пополнении, чтобы короткие интервалы накапливались.
        lastRefillMs = now
    }
}
