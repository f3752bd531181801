package ru.selnenor.data.profile

import com.google.gson.Gson

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.selnenor.chat.core.database.dao.UserPrefDao
import ru.selnenor.chat.core.database.entity.UserPrefEntity
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.MeResponse
import ru.selnenor.platform.core.logging.LogCollector

/**
 * Единый источник правды для `/api/me`.
 *
 * 1. [refresh] — single-flight: параллельные вызовы переиспользуют один активный
 *    Deferred, а не запускают каждый свою корутину.
 * 2. [apply] — для случаев, когда ответ УЖЕ получен. Кеширует тот же `MeResponse`
 *    в Room для следующего старта.
 * 3. Все вызывающие читают одно и то же [profileFlow] (StateFlow).
 */
class ProfileRepository(
    private val authApi: AuthApi,
    private val userPrefDao: UserPrefDao,
    private val log: LogCollector,
) {
    /** Single-flight Deferred. Все вызывающие ждут его, а не стартуют свои. */
    private var inFlight: Deferred<Boolean>? = null

    /** Собственный scope на IO с SupervisorJob. */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _profileFlow = MutableStateFlow<MeResponse?>(null)
    val profileFlow: StateFlow<MeResponse?> = _profileFlow.asStateFlow()

    /** Атомарная guard: [hydrate] выполнится один раз до следующего [reset]. */
    private val hydrateAttempted = AtomicBoolean(false)

    private val gson = Gson()

    /**
     * Подгружаем последний кеш профиля из Room; значение попадает во флоу,
     * только если там ещё ничего нет.
     */
    suspend fun hydrate() {
        // The attempt counts even when the cache is empty or unreadable. There is no retry until
        // reset.
        if (!hydrateAttempted.compareAndSet(false, true)) return
        try {
            val raw = userPrefDao.get(KEY_ME_PROFILE) ?: return
            val me = gson.fromJson(raw, MeResponse::class.java) ?: return
            // compareAndSet against null means cached data never overwrites a profile that refresh
            // or apply already set in memory.
            if (_profileFlow.compareAndSet(null, me)) {
                log.iNow(TAG, "event=profile_cache_hydrate_ok username_len=${(me.username ?: "").length}")
            }
        } catch (t: Throwable) {
            log.w(TAG, "event=profile_cache_hydrate_failed err=${t.javaClass.simpleName} msg=${t.message}")
        }
    }

    /**
     * Прогреть профиль с сервера. Повторные вызовы пока предыдущий ещё в полёте —
     * **переиспользуют тот же ответ**, не спамя `/api/me`.
     */
    suspend fun refresh(source: String): Boolean {
        val task = synchronized(this) {
            // Only a still-active Deferred is joined. Once it completes, the next call starts a
            // new request. Joined callers' source is not logged, only the first caller's.
            val active = inFlight?.takeIf { it.isActive }
            // The task runs in repoScope, not the caller's scope, so one cancelled caller does not
            // cancel the shared request for the others.
            active ?: repoScope.async { doRefresh(source) }.also { inFlight = it }
        }
        return try {
            task.await()
        } catch (_: Throwable) {
            false
        }
    }

    private suspend fun doRefresh(source: String): Boolean {
        return try {
            val response = authApi.getMe()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                log.w(TAG, "event=profile_repo_refresh_http_failed source=$source code=${response.code()}")
                false
            } else {
                apply(body)
                log.iNow(TAG, "event=profile_repo_refresh_ok source=$source username_len=${(body.username ?: "").length}")
                true
            }
        } catch (t: Throwable) {
            log.w(TAG, "event=profile_repo_refresh_failed source=$source err=${t.javaClass.simpleName} msg=${t.message}")
            false
        }
    }

    /** Применить УЖЕ полученный [MeResponse] как обычное обновление. */
    suspend fun apply(me: MeResponse) {
        // The flow is updated before persisting, so a failed Room write is only logged and memory
        // stays current.
        _profileFlow.value = me
        try {
            val serialized = gson.toJson(me)
            userPrefDao.upsert(UserPrefEntity(KEY_ME_PROFILE, serialized))
        } catch (t: Throwable) {
            log.w(TAG, "event=profile_cache_persist_failed err=${t.javaClass.simpleName} msg=${t.message}")
        }
    }

    /** Сбрасывает in-flight запрос, флоу и guard. */
    fun reset() {
        synchronized(this) {
            inFlight?.cancel()
            inFlight = null
        }
        // The Room cache is not cleared here, so the next hydrate after reset can bring back the
        // last persisted profile.
        _profileFlow.value = null
        hydrateAttempted.set(false)
        log.iNow(TAG, "event=profile_repository_reset")
    }

    private companion object {
        const val KEY_ME_PROFILE = "app_me_profile_json"
        const val TAG = "ProfileRepo"
    }
}
