package ru.selnenor.chat.core.model

/** Итоговое состояние уведомлений участника чата. */
sealed class ChatMuteState {
    object AllOn : ChatMuteState()
    object MutedForever : ChatMuteState()
    /**
     * instantIso always comes from Instant.toString, so it parses back.
     */
    data class MutedUntil(val instantIso: String) : ChatMuteState()

    /** Уровень уведомлений задан и отличается от all. */
    object SoundOff : ChatMuteState()
}
