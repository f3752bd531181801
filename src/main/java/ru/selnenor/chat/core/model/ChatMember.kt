/*
 * Models a chat participant read by Gson from snake_case keys and derives its notification state
 * from them. muteState checks mutedUntil first and then notificationLevel, and
 * isNotificationsDisabled builds on it, so both are recomputed against the current clock on every
 * read.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName
import java.time.Instant

data class ChatMember(
    @SerializedName("user_id") val userId: String,
    val name: String,
    val email: String,
    val username: String? = null,
    @SerializedName("avatar_icon") val avatarIcon: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val role: String,
    @SerializedName("user_role") val userRole: String,
    @SerializedName("is_bot") val isBot: Boolean = false,
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null,
    @SerializedName("joined_at") val joinedAt: String,
    @SerializedName("accept_state") val acceptState: String = "accepted",
    @SerializedName("hidden_at") val hiddenAt: String? = null,
    /** Уровень уведомлений; пустой или "all" — все уведомления включены. */
    @SerializedName("notification_level") val notificationLevel: String? = null,
    /** ISO дата до которой чат приглушён */
    @SerializedName("muted_until") val mutedUntil: String? = null,
    @SerializedName("is_premium") val isPremium: Boolean = false,
    @SerializedName("emoji_status") val emojiStatus: String? = null,
) {

    val muteState: ChatMuteState
        get() {
            val mu = mutedUntil
            // A null or unparseable mutedUntil becomes null here rather than throwing, so the
            // getter falls through to the level check.
            val parsedMute = mu
                ?.let { runCatching { Instant.parse(it) }.getOrNull() }
            val now = Instant.now()

            // A mute time at or before now counts as expired; a past timestamp with a level of all
            // gives AllOn.
            if (parsedMute != null && parsedMute.isAfter(now)) {
                // Дата после 2050 года означает бессрочное приглушение
                val indefinite = parsedMute.isAfter(Instant.parse("2050-01-01T00:00:00Z"))
                return if (indefinite) {
                    ChatMuteState.MutedForever
                } else {
                    // The string is re-rendered from the parsed Instant in ISO-8601 UTC form.
                    ChatMuteState.MutedUntil(parsedMute.toString())
                }
            }

            val lvl = notificationLevel
            // Any other non-empty level applies only when no future mute exists.
            if (!lvl.isNullOrEmpty() && lvl != "all") {
                return ChatMuteState.SoundOff
            }

            return ChatMuteState.AllOn
        }

    /**
     * True for every state except AllOn, including SoundOff.
     */
    val isNotificationsDisabled: Boolean
        get() = muteState != ChatMuteState.AllOn
}
