package ru.selnenor.push.core.probe

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Маршрутизатор [onProbeReceived]. Прогон пробы ждёт здесь свой probeId;
 * при приземлении probe'а ожидающий будится.
 */
internal object PushProbeTracker {
    private val waiters = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    /**
     * Arrivals are kept for 120 s, so a probe that lands before await registers is not lost.
     */
    private val recentReceived = ConcurrentHashMap<String, Long>()
    private const val RECENT_TTL_MS = 120_000L

    /** Вызывается при приземлении probe'а. Будит ожидающего (если есть). */
    fun onProbeReceived(probeId: String) {
        if (probeId.isBlank()) return
        pruneRecent()
        recentReceived[probeId] = System.currentTimeMillis()
        waiters.remove(probeId)?.complete(Unit)
    }

    /**
     * Ждёт приземления probe с [probeId] не дольше [timeoutMs]. true = пришёл;
     * false = таймаут.
     */
    suspend fun await(probeId: String, timeoutMs: Long): Boolean {
        if (probeId.isBlank()) return false
        pruneRecent()
        if (recentReceived.containsKey(probeId)) return true
        val deferred = waiters.getOrPut(probeId) { CompletableDeferred() }
        // Checked again after registering, because a probe landing between the first check and
        // getOrPut found no waiter to wake.
        if (recentReceived.containsKey(probeId)) {
            waiters.remove(probeId)
            return true
        }
        val landed = withTimeoutOrNull(timeoutMs) {
            deferred.await()
            true
        } ?: false
        // Removed on timeout too, so waiters keeps no stale entries.
        waiters.remove(probeId)
        return landed
    }

    private fun pruneRecent() {
        val cutoff = System.currentTimeMillis() - RECENT_TTL_MS
        recentReceived.entries.removeIf { it.value < cutoff }
    }
}
