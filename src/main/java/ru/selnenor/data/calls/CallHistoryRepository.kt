/*
 * Keeps the call history list in a StateFlow, filled from three sources: a JSON copy of the first
 * page cached in user prefs, a first-page request to CallApi, and cursor-based older pages
 * appended by loadMore. hydrate runs once and fills state only while nothing is loaded yet. Later
 * refresh results replace the list and rewrite the cache. Concurrent refresh calls share one
 * Deferred, and at most one page request runs at a time. reset cancels all of these jobs, clears
 * state and allows hydration again.
 */
package ru.selnenor.data.calls

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.database.dao.UserPrefDao
import ru.selnenor.chat.core.database.entity.UserPrefEntity
import ru.selnenor.data.api.CallApi
import ru.selnenor.data.api.CallRecord
import ru.selnenor.platform.core.logging.LogCollector

class CallHistoryRepository(
    private val callApi: CallApi,
    private val userPrefDao: UserPrefDao,
    private val log: LogCollector,
) {
    private val gson = Gson()
    /**
     * SupervisorJob keeps a failed hydrate, refresh or page job from cancelling the others in this
     * scope.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(CallHistoryState())
    val state: StateFlow<CallHistoryState> = _state.asStateFlow()

    // @Volatile: job читается из корутин и из reset() без синхронизации.
    @Volatile private var hydrateJob: Job? = null
    /**
     * Lets only one hydration start until reset sets it back to false.
     */
    private val hydrateAttempted = AtomicBoolean(false)
    /**
     * Read and written only inside synchronized(this).
     */
    private var refreshInFlight: Deferred<Boolean>? = null

    private var loadMoreInFlight: Job? = null

    private companion object {
        const val TAG = "CallHistoryRepo"
        const val KEY_CALL_HISTORY = "app_call_history_json"
        const val PAGE_SIZE = 50
    }

    /** Однократная гидратация из user_prefs; повторные вызовы ждут ту же задачу. */
    suspend fun hydrate() {
        // compareAndSet lets just the first caller launch doHydrate, and the other callers join
        // that job.
        if (hydrateAttempted.compareAndSet(false, true)) {
            hydrateJob = repoScope.launch { doHydrate() }
        }
        hydrateJob?.join()
    }

    private suspend fun doHydrate() {
        runCatching {
            userPrefDao.get(KEY_CALL_HISTORY)?.let { raw ->
                val type = object : TypeToken<List<CallRecord>>() {}.type
                // If the stored JSON parses to null, this return leaves doHydrate without touching
                // state or logging.
                val list: List<CallRecord> = gson.fromJson(raw, type) ?: return
                // Cached data is applied only while loaded is false, so it never overwrites a
                // refresh that finished first. For example, a cached list of 50 gives hasMore
                // true, and 49 gives false.
                _state.update { cur ->
                    if (!cur.loaded) cur.copy(calls = list, loaded = true, hasMore = list.size >= PAGE_SIZE)
                    else cur
                }
                log.iNow(TAG, "event=call_history_hydrate_ok count=${list.size}", "Y")
            } ?: Unit
        }.onFailure { e ->
            log.w(TAG, "event=call_history_hydrate_failed err=${e.javaClass.simpleName} msg=${e.message}")
        }
    }

    /** Первая страница. Возвращает true при успехе. */
    suspend fun refresh(source: String): Boolean {
        // Параллельные вызовы разделяют один активный запрос.
        val task = synchronized(this) {
            val existing = refreshInFlight
            // An active request is reused, and a completed one is replaced by a new async.
            if (existing != null && existing.isActive) existing
            else repoScope.async { doRefresh(source) }.also { refreshInFlight = it }
        }
        // If reset cancels the shared Deferred, await throws and the caller gets false.
        return runCatching { task.await() }.getOrDefault(false)
    }

    private suspend fun doRefresh(source: String): Boolean = runCatching {
        val resp = callApi.getCallHistory(PAGE_SIZE)
        val calls = resp.body()?.calls
        if (!resp.isSuccessful || calls == null) {
            markRefreshFailed()
            log.w(TAG, "event=call_history_refresh_http_failed source=$source code=${resp.code()}", "Y")
            return@runCatching false
        }
        // The list is replaced by the first page, so older pages added by loadMore are dropped.
        _state.update {
            it.copy(calls = calls, loaded = true, hasMore = calls.size >= PAGE_SIZE, refreshFailed = false)
        }
        // A persist failure is only logged, and refresh still returns true.
        persistFirstPage(calls)
        log.iNow(TAG, "event=call_history_refresh_ok source=$source count=${calls.size} build_marker=2026-07-22-u7-missed-calls-r3", "Y")
        true
    }.getOrElse { e ->
        if (e is CancellationException) throw e
        markRefreshFailed()
        log.w(TAG, "event=call_history_refresh_failed source=$source err=${e.javaClass.simpleName} msg=${e.message}")
        false
    }

    /** После завершения гидратации помечает state как загруженный с ошибкой. */
    private suspend fun markRefreshFailed() {
        // Waiting for hydration first matters because setting loaded to true earlier would make
        // doHydrate discard the cached list.
        hydrateJob?.join()
        _state.update { it.copy(loaded = true, refreshFailed = true) }
    }

    /** Пагинация по курсору: created_at последней записи в миллисекундах. */
    fun loadMore() {
        synchronized(this) {
            // Одновременно выполняется не более одного запроса страницы.
            val alive = loadMoreInFlight?.isActive == true
            // A second call while a page is loading is ignored, not queued.
            if (alive) return
            val cur = _state.value
            if (!cur.hasMore || cur.calls.isEmpty()) return
            // The cursor is the created_at of the current last record, in epoch milliseconds.
            val cursorMs = parseCreatedAtMs(cur.calls.last().created_at)
            if (cursorMs == null) {
                // An unparseable timestamp ends pagination, because no cursor can be built.
                _state.update { it.copy(hasMore = false) }
                return
            }
            // loadingMore is set before launching, so observers see it at once. Every exit path of
            // doLoadMore clears it.
            _state.update { it.copy(loadingMore = true) }
            loadMoreInFlight = repoScope.launch { doLoadMore(cursorMs) }
        }
    }

    private suspend fun doLoadMore(cursor: Long) {
        runCatching {
            val resp = callApi.getCallHistory(PAGE_SIZE, cursor)
            val calls = resp.body()?.calls
            if (!resp.isSuccessful || calls == null) {
                _state.update { it.copy(loadingMore = false) }
                log.w(TAG, "event=call_history_page_http_failed code=${resp.code()}")
                return@runCatching
            }
            _state.update { prev ->
                val dups = prev.calls.map { it.id }.toHashSet()
                val fresh = calls.filter { it.id !in dups }
                prev.copy(
                    calls = prev.calls + fresh,
                    hasMore = calls.size >= PAGE_SIZE,
                    loadingMore = false,
                )
            }
            log.iNow(TAG, "event=call_history_page_ok count=${calls.size}", "Y")
        }.onFailure { e ->
            _state.update { it.copy(loadingMore = false) }
            log.w(TAG, "event=call_history_page_failed err=${e.javaClass.simpleName} msg=${e.message}")
        }
    }

    /** Парсит ISO-8601 в миллисекунды: сначала как OffsetDateTime, затем как Instant. */
    private fun parseCreatedAtMs(iso: String?): Long? = runCatching {
        // Text with an offset parses here. Text that fails, including null, falls through to
        // Instant.parse, and if both fail the result is null.
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    }.recoverCatching {
        Instant.parse(iso).toEpochMilli()
    }.getOrNull()

    private suspend fun persistFirstPage(calls: List<CallRecord>) {
        runCatching {
            // The cache holds at most PAGE_SIZE records, which is what hydrate later restores.
            val json = gson.toJson(calls.take(PAGE_SIZE))
            userPrefDao.upsert(UserPrefEntity(KEY_CALL_HISTORY, json))
        }.onFailure { e ->
            log.w(TAG, "event=call_history_persist_failed err=${e.javaClass.simpleName} msg=${e.message}")
        }
    }

    /** Отменяет текущие запросы и сбрасывает состояние. */
    fun reset() {
        // In-flight jobs are cancelled under the same lock that refresh and loadMore use to start
        // them.
        synchronized(this) {
            refreshInFlight?.cancel()
            refreshInFlight = null
            loadMoreInFlight?.cancel()
            loadMoreInFlight = null
        }
        hydrateJob?.cancel()
        hydrateJob = null
        _state.value = CallHistoryState()
        // Cleared last, so a later hydrate call reads the cache again into the fresh state.
        hydrateAttempted.set(false)
        log.iNow(TAG, "event=call_history_repository_reset")
    }
}
