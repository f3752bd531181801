package ru.selnenor.chat.core.premium

import com.google.gson.Gson
import com.google.gson.JsonElement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.selnenor.chat.core.logging.ChatCoreLogger

/**
 * State-source для premium-уровня.
 *
 * Thread-safe через `MutableStateFlow` — UI компоненты подписываются
 * на [subscriptionFlow].
 *
 * Источники update:
 *   1. **REST**: [refresh].
 *   2. **WebSocket push**: payload parse-ится через [onWsEvent].
 *   3. **Test-grant**: [testGrant].
 *
 * [reset] сбрасывает состояние в FREE.
 */
class PremiumRepository(
    private val api: PremiumApi,
    private val logger: ChatCoreLogger,
) {
    private val gson = Gson()

    /**
     * Starts as FREE, so subscribers see a non-premium status until refresh, a push or testGrant
     * succeeds.
     */
    private val _subscriptionFlow = MutableStateFlow(PremiumStatus.FREE)
    val subscriptionFlow: StateFlow<PremiumStatus> = _subscriptionFlow.asStateFlow()

    /** Текущий статус без подписки. */
    val current: PremiumStatus
        get() = _subscriptionFlow.value

    /**
     * Запросить статус подписки → обновить [subscriptionFlow].
     * Failure → state не трогается, логируется.
     */
    suspend fun refresh() {
        runCatching {
            val response = api.getSubscription()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                // StateFlow skips a value equal to the current one, so an unchanged status from
                // the server does not notify subscribers.
                _subscriptionFlow.value = body
                logger.i(TAG, "event=premium_refresh_ok is_premium=${body.isPremium} tier=${body.tier ?: ""} until=${body.until ?: ""}")
            } else {
                logger.w(TAG, "event=premium_refresh_http_failed code=${response.code()}")
            }
        }.onFailure { e ->
            logger.w(TAG, "event=premium_refresh_failed err_type=${e.javaClass.simpleName} message=${e.message}")
        }
    }

    /**
     * Parse WS event payload → обновить state.
     */
    fun onWsEvent(payload: JsonElement?) {
        if (payload == null) {
            logger.w(TAG, "event=premium_ws_skip reason=null_payload")
            return
        }
        runCatching {
            // Every constructor parameter has a default, so Gson fills absent fields with
            // defaults. A partial payload replaces the whole status rather than merging into it.
            val parsed = gson.fromJson(payload, PremiumStatus::class.java)
            // A JSON null payload parses to null. The state is kept and nothing is logged.
            if (parsed != null) {
                _subscriptionFlow.value = parsed
                logger.i(TAG, "event=premium_ws_applied is_premium=${parsed.isPremium} tier=${parsed.tier ?: ""} until=${parsed.until ?: ""}")
            }
        }.onFailure { e ->
            logger.w(TAG, "event=premium_ws_parse_failed err_type=${e.javaClass.simpleName} message=${e.message}")
        }
    }

    /**
     * Test-grant: запрос выдачи premium, при успехе state обновляется из ответа.
     * Возвращает `PremiumStatus` или null при failure.
     */
    suspend fun testGrant(days: Int, tier: String): PremiumStatus? {
        return runCatching {
            val response = api.testGrant(TestGrantRequest(days = days, tier = tier))
            val body = response.body()
            if (response.isSuccessful && body != null) {
                _subscriptionFlow.value = body
                logger.i(TAG, "event=premium_test_grant_ok days=$days tier=$tier")
                body
            } else {
                logger.w(TAG, "event=premium_test_grant_http_failed code=${response.code()}")
                null
            }
        }.getOrElse { e ->
            logger.w(TAG, "event=premium_test_grant_failed err_type=${e.javaClass.simpleName} message=${e.message}")
            // Transport errors and HTTP failures both return null, so callers cannot tell them
            // apart.
            null
        }
    }

    /**
     * Reset state to FREE.
     */
    fun reset() {
        // Emits nothing if the state is already FREE.
        _subscriptionFlow.value = PremiumStatus.FREE
        logger.i(TAG, "event=premium_repository_reset")
    }

    private companion object {
        const val TAG = "PremiumRepository"
    }
}
