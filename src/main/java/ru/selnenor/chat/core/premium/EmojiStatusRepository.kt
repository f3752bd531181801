package ru.selnenor.chat.core.premium

import com.google.gson.JsonElement
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.selnenor.chat.core.database.dao.UserPrefDao
import ru.selnenor.chat.core.database.entity.UserPrefEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger

/**
 * In-memory репо emoji-статуса текущего юзера.
 *
 * Источники обновления:
 *  - [hydrate] — последнее сохранённое значение из Room.
 *  - [refresh] — GET me/emoji-status.
 *  - [onWsEvent] — WS-payload (поле `emoji_status`).
 *  - [setEmojiStatus] — PUT, оптимистично пишет локально, на ошибку откатывает.
 *
 * Персист в Room через [UserPrefDao] (ключ `emoji_status`) — переживает рестарт.
 * [reset] обнуляет только flow, Room не трогает.
 */
class EmojiStatusRepository(
    private val api: PremiumApi,
    private val userPrefDao: UserPrefDao,
    private val logger: ChatCoreLogger,
) {
    /**
     * "" means no status, and hydrate treats it as "not yet loaded".
     */
    private val _emojiStatusFlow = MutableStateFlow("")
    val emojiStatusFlow: StateFlow<String> = _emojiStatusFlow.asStateFlow()

    /** Удобный getter для одноразового read без collect. */
    val current: String get() = _emojiStatusFlow.value

    /**
     * Читает последнее известное значение из Room (offline fallback).
     * Не делает сетевых запросов.
     * CAS-семантика: если за это время WS-event или refresh уже обновили
     * значение — не трогаем (compareAndSet('' → stored)).
     */
    suspend fun hydrate() {
        runCatching {
            val stored = userPrefDao.get("emoji_status") ?: return
            // Fills in the stored value only while the flow still holds "", so a value already set
            // by refresh or a WS event is never overwritten by an older Room copy.
            if (stored.isNotEmpty() && _emojiStatusFlow.compareAndSet("", stored)) {
                logger.i(TAG, "event=emoji_status_hydrate_ok emoji=$stored")
            }
        }.onFailure { e ->
            logger.w(TAG, "event=emoji_status_hydrate_failed err=${e.javaClass.simpleName} msg=${e.message}")
        }
    }

    private suspend fun persist(emoji: String) {
        // A failed write is only logged, so the flow keeps the new value while Room may still hold
        // the old one.
        runCatching {
            userPrefDao.upsert(UserPrefEntity("emoji_status", emoji))
        }.onFailure { e ->
            logger.w(TAG, "event=emoji_status_persist_failed err=${e.javaClass.simpleName} msg=${e.message}")
        }
    }

    /** GET me/emoji-status. */
    suspend fun refresh() {
        runCatching {
            val resp = api.getEmojiStatus()
            if (!resp.isSuccessful || resp.body() == null) {
                logger.w(TAG, "event=emoji_status_refresh_http_failed code=${resp.code()}")
                return
            }
            val emoji = resp.body()!!.emoji
            _emojiStatusFlow.value = emoji
            persist(emoji)
            logger.i(TAG, "event=emoji_status_refresh_ok emoji=$emoji")
        }.onFailure { e ->
            logger.w(TAG, "event=emoji_status_refresh_failed err=${e.javaClass.simpleName} msg=${e.message}")
        }
    }

    /** Применяет поле `emoji_status` из WS-payload; отсутствующее или null-поле даёт "". */
    suspend fun onWsEvent(payload: JsonElement?) {
        val obj = payload?.takeIf { it.isJsonObject }?.asJsonObject
        if (obj == null) {
            logger.w(TAG, "event=emoji_status_ws_skip reason=bad_payload")
            return
        }
        val emoji = obj.get("emoji_status")
            ?.takeIf { !it.isJsonNull }
            ?.let { runCatching { it.asString }.getOrNull() }
            ?: ""
        // This write is unconditional, so "" from the WS event clears both the flow and Room.
        _emojiStatusFlow.value = emoji
        persist(emoji)
        logger.i(TAG, "event=emoji_status_ws_applied emoji=$emoji")
    }

    sealed class SetResult {
        object Success : SetResult()
        object PremiumRequired : SetResult()
        data class Error(val message: String?) : SetResult()
    }

    /**
     * PUT me/emoji-status. Оптимистично обновляет локальный flow
     * и откатывает при ошибке; при успехе persist'ит итоговое значение.
     * @param expiresAtIso опц. auto-clear момент в ISO 8601.
     */
    suspend fun setEmojiStatus(emoji: String, expiresAtIso: String?): SetResult {
        // The old value is captured before the optimistic write so that every failure path can
        // restore it.
        val prev = _emojiStatusFlow.value
        _emojiStatusFlow.value = emoji
        return try {
            // A null expiry is sent as "".
            val body = SetEmojiStatusRequest(emoji = emoji, expiresAt = expiresAtIso ?: "")
            val resp = api.setEmojiStatus(body)
            when {
                // 402 is tested before isSuccessful so it comes back as PremiumRequired rather
                // than as a generic Error.
                resp.code() == 402 -> {
                    _emojiStatusFlow.value = prev
                    logger.i(TAG, "event=emoji_status_set_premium_required")
                    SetResult.PremiumRequired
                }
                !resp.isSuccessful -> {
                    _emojiStatusFlow.value = prev
                    logger.w(TAG, "event=emoji_status_set_http_failed code=${resp.code()}")
                    SetResult.Error("HTTP ${resp.code()}")
                }
                else -> {
                    // Prefers the value echoed by the server and falls back to the requested emoji
                    // when the body is null.
                    _emojiStatusFlow.value = resp.body()?.emoji ?: emoji
                    persist(_emojiStatusFlow.value)
                    logger.i(TAG, "event=emoji_status_set_ok emoji=${_emojiStatusFlow.value}")
                    SetResult.Success
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            _emojiStatusFlow.value = prev
            logger.w(TAG, "event=emoji_status_set_failed err=${t.javaClass.simpleName} msg=${t.message}")
            SetResult.Error(t.message)
        }
    }

    /** Сбрасывает значение в "" (только flow, Room не трогает). */
    fun reset() {
        // Room keeps its value, so a later hydrate restores it into the now-empty flow.
        _emojiStatusFlow.value = ""
        logger.i(TAG, "event=emoji_status_repository_reset")
    }

    private companion object {
        const val TAG = "EmojiStatusRepo"
    }
}
